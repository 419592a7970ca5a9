/*
 * Taps the account tab's forgot-password control with an empty, an unknown and a known e-mail,
 * checking the toast each time. The stub server's outbox must get a mail only for the known user.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import static com.solrafen.snappii.TestUtils.*;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.ui.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordListenerTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Types the e-mail, idles the main looper for a second so the input passes the text on, then
     * taps and polls until the expected toast shows. Toasts are reset first so an earlier one
     * cannot match. Returns the expected text.
     */
    private String tap(MainActivity activity, String email, String expected) throws Exception {
        find(control(activity, "login_email"), EditText.class).setText(email);
        // the input hands its text to the form after a pause in typing
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ShadowToast.reset();
        control(activity, "forgot_password").performClick();
        return waitFor(() -> ShadowToast.showedToast(expected) ? expected : null);
    }

    @Test
    public void forgotPasswordMailsAKnownUserOnly() throws Exception {
        MainActivity activity = launch();
        showTab(activity, "tab_account");
        tap(activity, "", "Please enter your e-mail address.");
        tap(activity, "nobody@example.com", "No user with this e-mail");
        // An empty or unknown e-mail must leave the outbox empty.
        assertEquals(0, server.getServer().getCommands().getOutbox().size());
        tap(activity, "demo@example.com", "Email with password was send on your email.");
        // The first mail in the outbox is addressed, in its "to" field, to the e-mail typed.
        assertEquals("demo@example.com", server.getServer().getCommands().getOutbox().get(0).get("to").getAsString());
    }
}
