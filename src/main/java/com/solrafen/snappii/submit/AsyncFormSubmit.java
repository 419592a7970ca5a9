/*
 * Submits a stored form record on an AsyncTask, with optional progress UI, and afterwards saves
 * whatever work is left. onPreExecute resolves the UniversalForm from the record and, unless the
 * task is quiet, shows either a labelled progress dialog (when the form shows messages) or a
 * full-screen one. doInBackground runs the prepare and submit tasks, then updates or deletes the
 * stored record through FormSubmitTaskHelper. onPostExecute dismisses the dialog, hands the
 * collected reports to the listener and calls the onFormSubmitted hook. formControl and
 * isShowMessages are only set in onPreExecute, so the task has to be started through AsyncTask
 * execution rather than by calling doInBackground directly.
 */
package com.solrafen.snappii.submit;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.orm.FormSubmitTaskHelper;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.interfaces.UploadProgressListener;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.submit.tasks.FormPrepareTask;
import com.solrafen.snappii.submit.tasks.FormSubmitTask;
import com.solrafen.snappii.submit.tasks.SubmitTasksFactory;
import com.solrafen.snappii.ui.listeners.SharedReportListener;
import com.solrafen.snappii.ui.view.CustomProgressDialog;
import com.solrafen.snappii.ui.view.FullScreenProgressDialog;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AsyncFormSubmit extends AsyncTask<Boolean, Void, List<ActionResult>> {
    public static final String TAG = AsyncFormSubmit.class.getSimpleName();
    private UniversalForm formControl;
    private FullScreenProgressDialog fullScreenProgressDialog;
    private CustomProgressDialog progressDialog;
    private String progressMessage;
    /**
     * Reports from successful prepare and submit tasks; filled on the background thread and
     * delivered in onPostExecute.
     */
    private List<SharedReport> reports = new ArrayList<SharedReport>();
    /**
     * Defaults to true, so without the constructor flag no dialog is shown and no upload listener
     * is created.
     */
    private boolean isQuiet = true;
    /**
     * Copied from the form in onPreExecute. It chooses between the labelled CustomProgressDialog,
     * which also shows upload percentages, and the plain full-screen dialog.
     */
    private boolean isShowMessages = false;
    private FormSubmitTaskRecord submitTaskRecord;
    private final Context context;
    /**
     * Optional; when it stays null, reports are gathered but never delivered.
     */
    private SharedReportListener sharedReportListener = null;

    public AsyncFormSubmit(Context context, FormSubmitTaskRecord submitTaskRecord) {
        super();
        this.context = context;
        this.submitTaskRecord = submitTaskRecord;
    }

    /**
     * Chains through the three-argument and two-argument constructors, so context and record are
     * set in every case.
     */
    public AsyncFormSubmit(Context context, FormSubmitTaskRecord submitTaskRecord, boolean isQuiet, SharedReportListener sharedReportListener) {
        this(context, submitTaskRecord, isQuiet);
        this.sharedReportListener = sharedReportListener;
    }

    public AsyncFormSubmit(Context context, FormSubmitTaskRecord submitTaskRecord, boolean isQuiet) {
        this(context, submitTaskRecord);
        this.isQuiet = isQuiet;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground, which needs formControl to build the submit
        // tasks.
        formControl = SubmitUtils.getUniversalFormFromRecord(submitTaskRecord);
        isShowMessages = formControl.isShowMessages();
        progressMessage = getProgressMessage(formControl);
        // Showing a dialog casts context to Activity. Any failure here is only logged and the
        // submission still runs; the matching dismiss in onPostExecute has its own try.
        try {
            if (!isQuiet) {
                if (isShowMessages)
                    progressDialog = CustomProgressDialog.show((Activity) context, progressMessage, true);
                else {
                    fullScreenProgressDialog = FullScreenProgressDialog.show((Activity) context);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    protected List<ActionResult> doInBackground(final Boolean... params) {
        // With no parameter, pending queries are allowed; execute(false) turns them off.
        boolean pendingQueriesAllowed = true;
        if (params.length > 0) {
            pendingQueriesAllowed = params[0];
        }
        List<ActionResult> results = new ArrayList<ActionResult>();

        // When messages are shown, building the upload listener also switches the dialog to the
        // "Uploading files" label with the intermediate flag off.
        List<FormPrepareTask> formPrepareTasks = SubmitTasksFactory.createPrepareTasks(getUploadProgressListener(),
                submitTaskRecord.getFormValue(), submitTaskRecord.getActions(), false);
        for (FormPrepareTask formPrepareTask : formPrepareTasks) {
            formPrepareTask.run();
            if (formPrepareTask.isSuccessfullyFinished()) {
                if (formPrepareTask.hasReports()) {
                    reports.addAll(formPrepareTask.getReports());
                }
            } else {
                ActionResult actionResult = formPrepareTask.getResult();
                if (actionResult != null) {
                    results.add(actionResult);
                }
                // Returning here skips the update, removal and finished flag below, so the stored
                // record stays exactly as it was.
                return results;
            }
        }

        // Restores the submit message label and sets the intermediate flag back to true after the
        // upload phase cleared it.
        if (!isQuiet)
            if (isShowMessages)
                updateProgressDialog(progressMessage, true);

        List<FormSubmitTask> formSubmitTasks = SubmitTasksFactory.createSubmitTasks(pendingQueriesAllowed, submitTaskRecord, formControl);

        if (!formSubmitTasks.isEmpty()) {
            List<FormSubmitTask> completedActions = new ArrayList<FormSubmitTask>();

            for (FormSubmitTask formSubmitTask : formSubmitTasks) {
                formSubmitTask.run();

                ActionResult result = formSubmitTask.getResult();

                if (result != null) {
                    results.add(result);
                }

                if (formSubmitTask.isSuccessfullyFinished()) {
                    completedActions.add(formSubmitTask);
                    if (formSubmitTask.hasReports()) {
                        reports.addAll(formSubmitTask.getReports());
                    }
                } else if (result != null && result.failNextOnError()) {
                    break;
                }
            }

            // Leaves only the tasks that failed or never ran.
            formSubmitTasks.removeAll(completedActions);
        }

        // Sets the finished flag only when nothing remains and the device is online; the record is
        // saved or deleted below in either case.
        markTaskFinishedIfListEmpty(formSubmitTasks);

        // When tasks remain and any result is unrecoverable, the whole stored record is deleted
        // instead of kept for retry. Otherwise only the succeeded actions are dropped. Example:
        // actions A and B, where B fails with a recoverable result, leaves a record holding only
        // B.
        if (formSubmitTasks.isEmpty() || !hasUnrecoverableError(results)) {
            updateFormSubmissionInfo(formSubmitTasks);
        } else {
            removeFormSubmissionTask();
        }
        Log.d(TAG, "Form processed");
        return results;
    }

    /**
     * Deletes the stored record by id. Errors are only logged, and the helper is closed in every
     * case.
     */
    private void removeFormSubmissionTask() {
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context);
        try {
            helper.remove(submitTaskRecord.getId());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            helper.close();
        }
    }

    /**
     * True when any non-null result cannot recover after an error; an empty list gives false.
     */
    private boolean hasUnrecoverableError(List<ActionResult> results) {
        return FluentIterable.from(results).anyMatch(new Predicate<ActionResult>() {
            @Override
            public boolean apply(ActionResult input) {
                return input != null && !input.isRecoverableAfterError();
            }
        });
    }

    private boolean markTaskFinishedIfListEmpty(List<FormSubmitTask> tasks) {
        boolean finished = true;
        if (tasks.isEmpty() && Utils.isConnected()) {
            submitTaskRecord.setFinished(true);
        } else {
            finished = false;
        }
        return finished;
    }

    /**
     * Runs on the UI thread. Failures while dismissing or sharing reports are logged, so
     * onFormSubmitted is still called.
     */
    @Override
    protected void onPostExecute(List<ActionResult> results) {
        try {
            if (!isQuiet) {
                if (isShowMessages)
                    progressDialog.dismiss();
                else
                    fullScreenProgressDialog.dismiss();
            }
            processReports();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        onFormSubmitted(results);
    }


    /**
     * Falls back to the localized "waitForSubmit" string when the form's start message is null,
     * empty or only whitespace.
     */
    private String getProgressMessage(UniversalForm control) {
        String message = control.getSubmitStartedMessage();
        if (StringUtils.isBlank(message))
            message = Utils.getLocalString("waitForSubmit");
        return message;
    }

    private void processReports() {
        if (sharedReportListener != null && !reports.isEmpty()) {
            sharedReportListener.shareReportReceived(reports);
        }
    }

    /**
     * Empty hook for subclasses; it receives the same list that doInBackground returned.
     */
    public void onFormSubmitted(List<ActionResult> results) {
    }

    /**
     * Keeps in the record only the actions of tasks that did not succeed, matched with contains
     * and therefore FormAction.equals. Example: record actions A, B and C with only B's task left
     * gives [B], and the record is saved; if no task is left, the list empties and the record is
     * deleted.
     */
    private void updateFormSubmissionInfo(List<FormSubmitTask> formSubmitTasks) {
        List<FormAction> unsuccessfulActions = new ArrayList<FormAction>();
        if (formSubmitTasks != null && !formSubmitTasks.isEmpty()) {
            for (FormSubmitTask task : formSubmitTasks) {
                unsuccessfulActions.add(task.getAction());
            }
        }

        Iterator<FormAction> actionIterator = submitTaskRecord.getActions().getList().iterator();
        while (actionIterator.hasNext()) {
            FormAction next = actionIterator.next();
            if (!unsuccessfulActions.contains(next)) {
                actionIterator.remove();
            }
        }

        if (submitTaskRecord.getActions().getList().isEmpty()) {
            removeFormSubmissionTask();
        } else {
            updateFormSubmissionTask();
        }
    }

    private void updateFormSubmissionTask() {
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context);
        try {
            helper.update(submitTaskRecord);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            helper.close();
        }
    }

    /**
     * Posts the change to the main thread because it is called from doInBackground; it does
     * nothing while progressDialog is null.
     */
    private void updateProgressDialog(final String label, final boolean isIntermediate) {
        Runnable updateDialog = new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.setLabel(label);
                    progressDialog.setIntermediate(isIntermediate);
                }
            }
        };
        runOnUi(updateDialog);
    }

    /**
     * Returns null when the task is quiet or messages are hidden, so prepare tasks then report no
     * upload progress.
     */
    private UploadProgressListener getUploadProgressListener() {
        UploadProgressListener listener = null;
        if (!isQuiet)
            if (isShowMessages) {
                listener = new UploadProgressListener() {

                    @Override
                    public void uploadEvent(UploadEvent event) {
                    }

                    @Override
                    public void uploadProgressChanged(final long progressValue, final long maxValue) {
                        Runnable updateDialogRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null) {
                                    // Example: 512 of 2048 gives 100.0 * 0.25 = 25. With maxValue
                                    // zero, the int cast yields 0 for zero progress and
                                    // Integer.MAX_VALUE for any positive progress.
                                    progressDialog.setProgressPercentage((int) (100.0 * (progressValue / (double) maxValue)));
                                }
                            }
                        };
                        runOnUi(updateDialogRunnable);
                    }
                };
                updateProgressDialog("Uploading files", false);
            }
        return listener;
    }


    /**
     * Creates a new Handler on the main Looper for each call and queues the runnable to run on the
     * UI thread.
     */
    private void runOnUi(Runnable runnable) {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(runnable);
    }
}
