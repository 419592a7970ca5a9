/*
 * Runs the sample app's form submissions end to end against the rule's server. It checks what the
 * server recorded, what was stored in local data sources, and which dialogs, activities and
 * notifications appear. Work happens on background threads as well as the main looper, so settle
 * alternates idling and sleeping for a fixed time instead of waiting on a condition. orderForm
 * opens the order tab and types a name and e-mail, and send submits the shown form. The tests
 * cover the order form's actions, per-form report saving, server request response types, offline
 * queueing through FormSubmitTaskHelper, the free-submission limit, and submitting a form that is
 * not shown.
 */
package com.solrafen.snappii.submit;

import static com.solrafen.snappii.TestUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.orm.FormSubmitTaskHelper;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.service.OfflineSubmitService;
import com.solrafen.snappii.ui.activities.MainActivity;
import com.solrafen.snappii.ui.fragments.SubscriptionsDialogFragment;
import com.solrafen.snappii.ui.view.OfflineModeManager;
import com.solrafen.snappii.ui.view.form.FormView;
import com.the_mobile_app_shop.load_one_app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/** The submit jobs, as a user submits the sample's forms. */
@RunWith(RobolectricTestRunner.class)
public class SubmitterTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private static void settle() throws Exception {
        // 40 rounds of an idle plus a 50 ms sleep, about 2 seconds in all.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only an AlertDialog's message view is read. Any other dialog, or no dialog at all, gives
        // an empty string.
        TextView text = dialog instanceof AlertDialog ? (TextView) dialog.findViewById(android.R.id.message) : null;
        return text == null ? "" : text.getText().toString();
    }

    private static FormView orderForm(Activity activity) throws Exception {
        FormView form = showTab(activity, "tab_order");
        find(control(activity, "customer_name"), EditText.class).setText("Ann");
        find(control(activity, "customer_email"), EditText.class).setText("ann@example.com");
        return form;
    }

    private static int queued(Activity activity) throws Exception {
        // Counts the unfinished submit tasks still queued. The helper is closed in finally even if
        // the query throws.
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(activity);
        try {
            return helper.getUnfinished().size();
        } finally {
            helper.close();
        }
    }

    @Test
    public void orderSubmitEmailsTheFormCallsTheServerAndWritesTheDatasources() throws Exception {
        MainActivity activity = launch();
        orderForm(activity);
        send(activity);
        settle();
        // The e-mail action's payload and the report it returned, saved silently (data source -1)
        List<JsonObject> submissions = server.getServer().getCommands().getSubmissions();
        assertEquals(1, submissions.size());
        assertEquals("order_form", submissions.get(0).get("formId").getAsString());
        assertTrue(submissions.get(0).get("data").getAsString().contains("{\"controlId\":\"customer_name\",\"value\":\"Ann\"}"));
        SelectDataQuery reports = new SelectDataQuery();
        reports.setDataSourceId(-1);
        // Only the first row's reportName is checked.
        assertEquals("report-1.pdf", DataSourceManager.getInstance().selectSync(reports).getItems().get(0).getRawValues().get("reportName"));
        // The server request's JSON reply, shown as a message; the custom command on a
        // fresh record is refused with the server's message, the order row is added locally
        String shown = dialogText();
        // The reply is JSON that holds the form data as an escaped string, which is why the
        // expected text has escaped quotes.
        assertTrue(shown, shown.contains("{\\\"controlId\\\":\\\"customer_email\\\",\\\"value\\\":\\\"ann@example.com\\\"}"));
        // endsWith requires the custom command's refusal to come after the server reply in the
        // same dialog text.
        assertTrue(shown, shown.endsWith("No record chosen"));
        SelectDataQuery orders = new SelectDataQuery();
        // Data source 2 holds the orders, and the submitted name lands in its customer column.
        orders.setDataSourceId(2);
        assertEquals("Ann", DataSourceManager.getInstance().selectSync(orders).getItems().get(0).getRawValues().get("customer"));
    }

    /** The Growers form keeps its report by the user's choice: only while its box is ticked. */
    @Test
    public void reportIsSavedOnlyWhenTheFormsChoiceIsTicked() throws Exception {
        MainActivity activity = launch();
        SelectDataQuery reports = new SelectDataQuery();
        reports.setDataSourceId(-1);
        // Runs the Growers form twice: unticked, expecting no report in data source -1, and then
        // ticked, expecting one.
        for (boolean keep : new boolean[]{false, true}) {
            control(activity, "growers_button").performClick();
            form(activity, "growers_form");
            find(control(activity, "growers_name"), EditText.class).setText("Ann");
            if (keep) {
                control(activity, "growers_keep").performClick();
            }
            send(activity);
            settle();
            assertEquals(keep ? 1 : 0, DataSourceManager.getInstance().selectSync(reports).getItems().size());
            // Back leaves the Growers form, so the next round opens it fresh.
            activity.onBackPressed();
            settle();
        }
        // Index 1 is the second, ticked round, so its data carries the choice's value Keep.
        assertTrue(server.getServer().getCommands().getSubmissions().get(1).get("data").getAsString().contains("\"value\":\"Keep\""));
    }

    /** A reply of the server replacement: the body stored as a file there, served back on GET. */
    private String reply(String name, String body) throws Exception {
        // The body is uploaded under the server's files path. A GET on the same URL serves it
        // back, so the app receives this body as its reply.
        HttpURLConnection upload = (HttpURLConnection) new URL(server.getServer().getUrl() + "files/" + name).openConnection();
        upload.setDoOutput(true);
        upload.getOutputStream().write(body.getBytes("UTF-8"));
        // Reading the response code sends the upload and waits for it to finish before the URL is
        // used.
        upload.getResponseCode();
        return server.getServer().getUrl() + "files/" + name;
    }

    @Test
    public void serverRequestReplyIsHandledByItsResponseType() throws Exception {
        MainActivity activity = launch();
        // Edits order_form's first server request action in the loaded config, so each later send
        // uses the new method, response type and URL.
        FormAction request = ((UniversalForm) SnappiiApplication.getConfig().getControlById("order_form")).getActions()
                .stream().filter(a -> "serverRequest".equals(a.getActionType())).findFirst().get();
        request.setMethodType("GET");
        request.setResponseType("url");
        // Response type url: the body is a link, and the app must start an activity with it as the
        // data.
        request.setUrl(reply("link", "http://example.com/page"));
        orderForm(activity);
        send(activity);
        settle();
        assertEquals("http://example.com/page", shadowOf(activity).getNextStartedActivity().getDataString());
        // Response type html: the markup is shown as text, so "<b>Bold</b> text" reads "Bold
        // text".
        request.setResponseType("html");
        request.setUrl(reply("page", "<b>Bold</b> text"));
        orderForm(activity);
        send(activity);
        settle();
        assertTrue(dialogText(), dialogText().contains("Bold text"));
        // Nothing was uploaded under "none", so the request fails and the dialog must report the
        // failure.
        request.setUrl(server.getServer().getUrl() + "files/none");
        orderForm(activity);
        send(activity);
        settle();
        assertTrue(dialogText(), dialogText().contains("The request failed."));
    }

    @Test
    public void offlineSubmitIsQueuedAndSentWhenBackOnline() throws Exception {
        MainActivity activity = launch();
        orderForm(activity);
        // The first call turns offline mode on, so send queues the task instead of posting it. The
        // same call further down turns offline mode off again.
        OfflineModeManager.getInstance().changeButtonsState(activity);
        send(activity);
        settle();
        assertEquals(1, queued(activity));
        assertTrue(server.getServer().getCommands().getSubmissions().isEmpty());

        OfflineModeManager.getInstance().changeButtonsState(activity);
        Intent started;
        // Going back online starts the offline submit service. Started intents ahead of it are
        // skipped.
        do {
            started = shadowOf(activity.getApplication()).getNextStartedService();
        } while (!OfflineSubmitService.class.getName().equals(started.getComponent().getClassName()));
        // Handles that intent synchronously on the test thread.
        Robolectric.buildIntentService(OfflineSubmitService.class, started).handleIntent();
        settle();
        assertEquals(1, server.getServer().getCommands().getSubmissions().size());
        // the custom command still fails ("No record chosen"), so that action stays queued to retry
        assertEquals(1, queued(activity));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        // The last notification posted must report the failed sync.
        assertEquals("Data sync failed", shown.get(shown.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void freeSubmissionsRunOutThenTheSubscriptionsDialogShows() throws Exception {
        MainActivity activity = launch();
        orderForm(activity);
        for (int i = 1; i <= 3; i++) {
            // A final copy of i for the lambda below.
            final int sent = i;
            send(activity);
            // Each send is awaited on the server's count before the next, so every submission is
            // counted singly.
            waitFor(() -> server.getServer().getCommands().getSubmissions().size() == sent);
            settle();
        }
        // A fourth send must not reach the server and must show the subscriptions dialog instead.
        send(activity);
        // the sample allows 3 free submissions a month; the app-store stand-in has sold none
        SubscriptionsDialogFragment dialog = waitFor(() -> (SubscriptionsDialogFragment) activity.getFragmentManager().findFragmentByTag("SubscriptionsDialog"));
        assertEquals(3, server.getServer().getCommands().getSubmissions().size());
        // its individual plans are the configured ones (a monthly plan only)
        dialog.getView().findViewById(R.id.sub_btn_ok).performClick();
        ShadowLooper.idleMainLooper();
        View plans = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("IndividualSubscriptionsDialog")).getView();
        assertEquals(View.VISIBLE, plans.findViewById(R.id.sub_monthly).getVisibility());
        assertEquals(View.GONE, plans.findViewById(R.id.sub_annual).getVisibility());
    }

    @Test
    public void invisibleButtonAndHeadlessSubmitSendTheUnshownForm() throws Exception {
        MainActivity activity = launch();
        showTab(activity, "tab_pay");
        // The quick order form is not shown, and its button submits it with its preset value.
        control(activity, "quick_order").performClick();
        settle();
        List<JsonObject> submissions = server.getServer().getCommands().getSubmissions();
        assertEquals(1, submissions.size());
        assertEquals("quick_order", submissions.get(0).get("formId").getAsString());
        assertTrue(submissions.get(0).get("data").getAsString().contains("Same as last time"));

        final UniversalForm form = (UniversalForm) SnappiiApplication.getConfig().getControlById("quick_order");
        // The headless submit runs on its own thread. The main looper is idled every 50 ms while
        // that thread lives, so any work it posts to the main thread can run and the join can end.
        Thread headless = new Thread(() -> new ShadowSubmitter(form).submit());
        headless.start();
        while (headless.isAlive()) {
            ShadowLooper.idleMainLooper();
            headless.join(50);
        }
        submissions = server.getServer().getCommands().getSubmissions();
        // Both submits must send the same preset data.
        assertEquals(2, submissions.size());
        assertTrue(submissions.get(1).get("data").getAsString().contains("Same as last time"));
    }
}
