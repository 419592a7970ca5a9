/*
 * Turns a finished submission's action results into one message and shows it on the activity that
 * owns the handler: URLs are opened and texts are joined into a dialog. getEventBusMessage decides
 * for each result whether it gives a message, a URL or nothing. It returns null when there is
 * nothing to show, so the poster can skip posting. The subscriber receives the message as a sticky
 * event and removes it first, so the results are handled once.
 */
package com.solrafen.snappii.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.utils.Utils;
import com.the_mobile_app_shop.load_one_app.R;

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

    /** The texts of a finished submission's actions, the addresses to open, and whether all of them succeeded. */
    public static class SubmitResults {
        /**
         * False as soon as any action failed; it selects the error title of the dialog.
         */
        public final boolean success;
        public final List<CharSequence> messages;
        public final List<String> urls;

        SubmitResults(boolean success, List<CharSequence> messages, List<String> urls) {
            this.success = success;
            this.messages = messages;
            this.urls = urls;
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
        List<CharSequence> messages = new ArrayList<>();
        List<String> urls = new ArrayList<>();
        for (ActionResult result : results) {
            // One failed action makes the whole submission unsuccessful; an empty list stays true
            // but still returns null below.
            success &= result.isSuccess();
            // a server request's reply is shown by its response type
            String responseType = result.getResponseType();
            // A server action shows only a fixed localized succeeded or failed text when it failed
            // or its response type is status. A successful server action with another response
            // type falls through to the URL, HTML and text branches.
            if (FormAction.ACTION_TYPE_SERVER.equals(result.getActionType())
                    && (!result.isSuccess() || FormAction.RESPONSE_TYPE_STATUS.equals(responseType))) {
                messages.add(result.isSuccess()
                        ? Utils.getLocalString(SnappiiApplication.getContext(), "serverRequestSucceeded", R.string.serverRequestSucceeded)
                        : Utils.getLocalString(SnappiiApplication.getContext(), "serverRequestFailed", R.string.serverRequestFailed));
            } else if (FormAction.RESPONSE_TYPE_URL.equals(responseType)) {
                // Trimmed before it is later parsed as a URI and opened.
                urls.add(result.getResult().trim());
            } else if (FormAction.RESPONSE_TYPE_HTML.equals(responseType)) {
                // HTML replies keep their styling as spans in the dialog.
                messages.add(Html.fromHtml(result.getResult()));
            } else if (StringUtils.isNotBlank(result.getResult())) {
                // a text may be a localization key
                messages.add(Utils.getLocalString(result.getResult(), result.getResult()));
            }
        }
        return messages.isEmpty() && urls.isEmpty() ? null : new SubmitResults(success, messages, urls);
    }

    private final Activity activity;

    public FormSubmitResultsHandler(Activity activity) {
        this.activity = activity;
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onSubmitResults(SubmitResults results) {
        // Removed before anything else, so a handler registered later, such as on the next screen
        // started, does not show the same results again.
        EventBus.getDefault().removeStickyEvent(results);
        // A finishing activity drops the results; since the sticky event is already removed, they
        // are not shown anywhere else.
        if (activity.isFinishing()) {
            return;
        }
        for (String url : results.urls) {
            // Each URL opens as its own ACTION_VIEW intent, before any dialog.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        if (results.messages.isEmpty()) {
            return;
        }
        SpannableStringBuilder message = new SpannableStringBuilder();
        for (CharSequence text : results.messages) {
            // Messages are joined with newlines, and the builder keeps the spans of HTML messages.
            message.append(message.length() > 0 ? "\n" : "").append(text);
        }
        new AlertDialog.Builder(activity)
                .setTitle(results.success ? null : Utils.getLocalString("alertErrorTitle", "Error"))
                .setMessage(message)
                .setPositiveButton(Utils.getLocalString("okButton", "OK"), null)
                .show();
    }
}
