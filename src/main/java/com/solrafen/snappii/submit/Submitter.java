/*
 * Saves a filled form as a submit task before sending it, then runs the send asynchronously. When
 * the send finishes, it posts the outcome on the EventBus and notifies an optional
 * SubmissionListener.
 */
package com.solrafen.snappii.submit;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.submit.actionResult.LoginSignupActionResult;
import java.util.Collections;
import android.content.Context;

import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.ui.activities.FormSubmitResultsHandler;
import com.solrafen.snappii.ui.listeners.SilentReportListener;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.values.SFormValue;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Submits a form the user filled: the submit is queued in the local database first, so that what
 * can't be sent now (offline) is sent later by OfflineSubmitService, then run with its progress
 * shown; the results are posted for the screen to show.
 */
public class Submitter {
    private final Context context;
    private final UniversalForm control;
    private final SFormValue formValue;
    private final List<FormAction> actions;
    private SubmissionListener submissionListener;

    /**
     * control is cast to UniversalForm, so passing any other Control throws ClassCastException
     * here.
     */
    public Submitter(Context context, Control control, SFormValue formValue, int type, List<FormAction> actions) {
        this.context = context;
        this.control = (UniversalForm) control;
        this.formValue = formValue;
        this.actions = actions;
    }

    public void setSubmissionListener(SubmissionListener submissionListener) {
        this.submissionListener = submissionListener;
    }

    /**
     * The task record is compiled and saved to the outgoing queue before onSubmissionStarted and
     * the async send. If the app stops mid-send, the submission is still queued.
     */
    public void submit() {
        FormSubmitTaskRecord record = SubmitUtils.compileSubmitTask(control, formValue, actions);
        SubmitUtils.saveFormToOutgoing(context, record);
        if (submissionListener != null) {
            submissionListener.onSubmissionStarted();
        }
        new AsyncFormSubmit(context, record, false, new SilentReportListener(formValue, control, context)) {
            @Override
            public void onFormSubmitted(List<ActionResult> results) {
                // postSticky keeps the message on the bus, so a screen that registers after the
                // submit finishes still receives it. A null message means nothing is posted.
                Object message = FormSubmitResultsHandler.getEventBusMessage(results);
                if (message != null) {
                    EventBus.getDefault().postSticky(message);
                }
                // onSubmissionFinished is always called before doAfterSubmit.
                if (submissionListener != null) {
                    submissionListener.onSubmissionFinished();
                    submissionListener.doAfterSubmit();
                }
                // a login or sign-up changed the user: the user-type rules and the menu follow
                for (ActionResult result : results == null ? Collections.<ActionResult>emptyList() : results) {
                    // The break makes sure that only one UserInfoChanged is posted, even if
                    // several login or sign-up actions succeed. A null results list is treated as
                    // empty.
                    if (result instanceof LoginSignupActionResult && result.isSuccess()) {
                        EventBus.getDefault().post(new BusMessages.UserInfoChanged(SnappiiApplication.getInstance().getUserInfo()));
                        break;
                    }
                }
            }
        }.execute();
    }

    /**
     * Receives progress for one submit() call: started before the send, then finished and
     * after-submit once results arrive.
     */
    public interface SubmissionListener {
        void onSubmissionStarted();

        void onSubmissionFinished();

        void doAfterSubmit();
    }
}
