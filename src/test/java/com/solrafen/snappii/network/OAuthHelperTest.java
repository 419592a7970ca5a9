/*
 * Drives the app's OAuth flow for a form whose data source needs a sign-in, against the server the
 * rule provides for each test. A test launches the main activity, fills and sends the form, and
 * then calls answer. answer reads the page that the dialog's web view loaded, follows its Allow or
 * Deny link and hands the resulting callback URL to the web view client. verify asks the requestor
 * whether data source 3 is connected and returns the handler's answer. The tests expect False
 * after Deny, True after Allow and False again after the disconnect control.
 */
package com.solrafen.snappii.network;

import static com.solrafen.snappii.TestUtils.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.EditText;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.ui.activities.MainActivity;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.values.SFormValue;
import com.the_mobile_app_shop.load_one_app.R;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class OAuthHelperTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /** Taps Allow or Deny on the server's page shown in the app's OAuth dialog. */
    private static void answer(String allow) throws Exception {
        // The lambda yields null while there is no dialog or the latest one is hidden, and yields
        // the OAuth web view once the dialog is showing.
        WebView web = waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() ? (WebView) dialog.findViewById(R.id.oauth_web_view) : null;
        });
        // The URL the app loaded is fetched again here, so the test parses the same consent page
        // the user would see.
        String page = waitFor(() -> Shadows.shadowOf(web).getLastLoadedUrl());
        // The pattern keeps the href that ends in allow= plus the given value. For "1" it is
        // href="([^"]*allow=1)", and group 1 is the bare URL without its quotes.
        Matcher link = Pattern.compile("href=\"([^\"]*allow=" + allow + ")\"")
                .matcher(IOUtils.toString(new URL(page), StandardCharsets.UTF_8));
        // If nothing matched, group(1) throws IllegalStateException and the test fails at that
        // point.
        link.find();
        HttpURLConnection grant = (HttpURLConnection) new URL(link.group(1)).openConnection();
        // Redirects are not followed, so the Location header, the callback URL, stays readable.
        // getHeaderField is what sends the request.
        grant.setInstanceFollowRedirects(false);
        // Reporting the callback URL as a finished page to the app's own web view client is how
        // the app receives the grant or the refusal here.
        Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, grant.getHeaderField("Location"));
    }

    private static String verify() throws Exception {
        // The handler may run on another thread, so the result passes through an AtomicReference.
        // On error the exception text is stored, so a failure also ends the wait.
        AtomicReference<String> answer = new AtomicReference<>();
        // 3 is the data source id of tasting_form, as the first test asserts.
        NewSnappiiRequestor.getSharedInstance().verifyOAuth(3, new AsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                answer.set(result);
            }

            @Override
            public void onError(Exception e) {
                answer.set(e.toString());
            }
        });
        return waitFor(answer::get);
    }

    @Test
    public void submitToAnOAuthDatasourceSignsInFirstAndDisconnects() throws Exception {
        MainActivity activity = launch();
        Config config = SnappiiApplication.getConfig();
        // tasting_form is tied to OAuth data source 3, while order_form's data source needs no
        // OAuth registration.
        assertEquals(3, OAuthHelper.getOAuthDatasourceId(config.getControlById("tasting_form")));
        assertFalse(OAuthHelper.needRegistrationOAuth(OAuthHelper.getOAuthDatasourceId(config.getControlById("order_form"))));

        signIn(activity, "demo@example.com", "demo1234");
        SnappiiApplication.getFormManager().pushForm(new SFormValue("tasting_form"));
        form(activity, "tasting_form");
        find(control(activity, "tasting_title"), EditText.class).setText("Rye tasting");
        send(activity);
        // Deny: the app reports the refusal as a toast, and the data source stays unconnected.
        answer("0");
        waitFor(() -> ShadowToast.showedToast("Unknown error"));
        assertEquals("False", verify());

        // The refused first attempt left no grant, so this send opens the OAuth dialog again.
        send(activity);
        answer("1");
        assertEquals("True", verify());
        // the submission ends (its progress dialog closes) before the disconnect signs the member out (the app reloads)
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));

        control(activity, "tasting_disconnect").performClick();
        // The disconnect completes asynchronously, so the state is polled until it reads False.
        waitFor(() -> "False".equals(verify()));
    }

    /** With no member signed in, the disconnect is still sent for this device. */
    @Test
    public void disconnectWorksWhileSignedOut() throws Exception {
        MainActivity activity = launch();
        // Unlike the first test there is no signIn here, so the whole flow runs with no member.
        SnappiiApplication.getFormManager().pushForm(new SFormValue("tasting_form"));
        form(activity, "tasting_form");
        find(control(activity, "tasting_title"), EditText.class).setText("Rye tasting");
        send(activity);
        answer("1");
        assertEquals("True", verify());
        control(activity, "tasting_disconnect").performClick();
        waitFor(() -> "False".equals(verify()));
    }
}
