package com.solrafen.snappii.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;

import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the user how a form submission went. Submitters post the message made by
 * getEventBusMessage; an activity registers a handler on the event bus while it is shown.
 */
public class FormSubmitResultsHandler {

    /** The texts of a finished submission's actions, and whether all of them succeeded. */
    public static class SubmitResults {
        public final boolean success;
        public final List<String> messages;

        SubmitResults(boolean success, List<String> messages) {
            this.success = success;
            this.messages = messages;
        }
    }

    /**
     * @return null when no action has a text to show
     */
    public static Object getEventBusMessage(List<ActionResult> results) {
        if (results == null) {
            return null;
        }
        boolean success = true;
        List<String> messages = new ArrayList<>();
        for (ActionResult result : results) {
            success &= result.isSuccess();
            if (StringUtils.isNotBlank(result.getResult())) {
                // a text may be a localization key
                messages.add(Utils.getLocalString(result.getResult(), result.getResult()));
            }
        }
        return messages.isEmpty() ? null : new SubmitResults(success, messages);
    }

    private final Activity activity;

    public FormSubmitResultsHandler(Activity activity) {
        this.activity = activity;
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onSubmitResults(SubmitResults results) {
        EventBus.getDefault().removeStickyEvent(results);
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(results.success ? null : Utils.getLocalString("alertErrorTitle", "Error"))
                .setMessage(StringUtils.join(results.messages, "\n"))
                .setPositiveButton(Utils.getLocalString("okButton", "OK"), null)
                .show();
    }
}
