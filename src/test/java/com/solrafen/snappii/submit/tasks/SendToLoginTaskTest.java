/*
 * Exercises the login, sign-up and custom login forms against the rule's server. The helpers type
 * text and idle the main looper, submit and wait for a message dialog, or wait until the
 * application holds a user other than EMPTY_USER. The first test walks through a refused login
 * followed by an accepted one. The second tries a taken e-mail and then a new account, and the
 * third uses a login form pushed directly onto the form manager. Each successful login is
 * confirmed by the server holding a session for the user's id.
 */
package com.solrafen.snappii.submit.tasks;

import static com.solrafen.snappii.TestUtils.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.database.orm.FormSubmitTaskHelper;
import com.solrafen.snappii.ui.activities.MainActivity;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.values.SFormValue;
import com.the_mobile_app_shop.load_one_app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SendToLoginTaskTest {
    /**
     * JUnit builds a fresh rule for each test, so the sessions checked with hasSession belong to
     * that test.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Idling after setText lets the work the change queued on the main looper run before the next
     * step reads the form.
     */
    static void type(Activity activity, String controlId, String text) throws Exception {
        find(control(activity, controlId), EditText.class).setText(text);
        ShadowLooper.idleMainLooper();
    }

    /** Taps the form's Submit and gives the message it shows. */
    static String submitForMessage(Activity activity) throws Exception {
        // Clearing the recorded dialogs first keeps a message from an earlier submit from being
        // returned.
        ShadowDialog.reset();
        send(activity);
        return waitFor(new Callable<String>() {
            @Override
            public String call() {
                return dialogMessage();
            }
        });
    }

    /**
     * Returns null while the user is still EMPTY_USER, so waitFor keeps polling. The check
     * compares by identity with that constant.
     */
    static UserLoginInfo signedIn() throws Exception {
        return waitFor(new Callable<UserLoginInfo>() {
            @Override
            public UserLoginInfo call() {
                UserLoginInfo user = SnappiiApplication.getInstance().getUserInfo();
                return user == UserLoginInfo.EMPTY_USER ? null : user;
            }
        });
    }

    @Test
    public void wrongPasswordIsRefusedThenTheMemberIsKept() throws Exception {
        final MainActivity activity = launch();
        // While nobody is signed in, the members-only note is absent from the first tab.
        assertNull(control(activity, "members_note"));
        // a signed-out user is of the type "anonymous"
        assertNotNull(control(activity, "guest_note"));
        // the menu's login opens the app's login form
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_login);
        form(activity, "login_form");
        activity.onBackPressed();
        // a form with nothing to send shows no send item
        showTab(activity, "tab_home");
        assertNull(sendItem(activity));
        showTab(activity, "tab_account");
        type(activity, "login_email", "demo@example.com");
        // With only the e-mail typed, validation stops the submit and shows its message.
        assertEquals("Please fill in all required fields", submitForMessage(activity));
        type(activity, "login_password", "wrong-pass");
        assertEquals("Wrong e-mail or password", submitForMessage(activity));
        // the progress shown while it was sent
        assertEquals("Sending, please wait...", ((TextView) ShadowDialog.getShownDialogs().get(0).findViewById(R.id.label)).getText().toString());
        // A refused login leaves the user as the EMPTY_USER constant.
        assertTrue(SnappiiApplication.getInstance().getUserInfo() == UserLoginInfo.EMPTY_USER);
        // the refused login is not kept in the queue to be sent again
        FormSubmitTaskHelper queue = FormSubmitTaskHelper.getHelper(activity);
        assertTrue(queue.getUnfinished().isEmpty());
        queue.close();

        type(activity, "login_password", "demo1234");
        reloadedAfter(activity, () -> send(activity));
        UserLoginInfo user = signedIn();
        // The user type comes from the server's answer, and member is the type that makes
        // members_note appear below.
        assertEquals("member", user.getUserType());
        assertTrue(server.getServer().getCommands().hasSession(user.getID()));
        // the members-only label of the first tab follows the user type
        waitFor(() -> control(activity, "members_note"));
    }

    @Test
    public void signUpMakesTheUserAndATakenEmailIsRefused() throws Exception {
        MainActivity activity = launch();
        showTab(activity, "tab_account");
        control(activity, "signup_button").performClick();
        form(activity, "signup_form");
        type(activity, "signup_name", "Eve");
        type(activity, "signup_email", "demo@example.com");
        type(activity, "signup_password", "secret1");
        // The e-mail is the same one the demo account signs in with, so creating an account with
        // it is refused with a dialog.
        assertEquals("A user with this e-mail already exists", submitForMessage(activity));

        type(activity, "signup_email", "eve@example.com");
        // Only the e-mail changes; the name and password typed earlier are still in the form.
        send(activity);
        UserLoginInfo user = signedIn();
        assertEquals("Eve", user.getName());
        assertTrue(server.getServer().getCommands().hasSession(user.getID()));
    }

    @Test
    public void customLoginSignsInThroughTheConsumersOperation() throws Exception {
        final MainActivity activity = launch();
        // The form is pushed straight onto the form manager instead of being reached through a
        // tab.
        SnappiiApplication.getFormManager().pushForm(new SFormValue("partner_login"));
        form(activity, "partner_login");
        type(activity, "partner_email", "demo@example.com");
        type(activity, "partner_password", "demo1234");
        reloadedAfter(activity, () -> send(activity));
        assertTrue(server.getServer().getCommands().hasSession(signedIn().getID()));
    }
}
