/*
 * Drives the login dialog against the stub server, shown over a launched main activity. It tries
 * empty fields, then a wrong password, then the right one. The listener given to the dialog stores
 * any user it reports in an AtomicReference, which the test polls until it is non-null. After the
 * failed and the successful attempt, the user held by the application is checked.
 */
package com.solrafen.snappii.ui.fragments;

import static com.solrafen.snappii.TestUtils.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.ui.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {
    /**
     * The stub server kept by this rule is what answers the login requests made below.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void menuLoginDialogRefusesAWrongPasswordAndKeepsTheUser() throws Exception {
        MainActivity activity = launch();
        AtomicReference<UserLoginInfo> loggedIn = new AtomicReference<>();
        LoginFragment dialog = new LoginFragment();
        dialog.setLoginListener(loggedIn::set);
        dialog.show(activity.getFragmentManager(), "user_info_fragment");
        // The view exists only once the fragment transaction has run, so waitFor polls getView
        // until it is non-null. The code relies on the e-mail field being child 0 and the password
        // field being child 1.
        ViewGroup root = (ViewGroup) waitFor(dialog::getView);
        EditText email = (EditText) root.getChildAt(0);
        EditText password = (EditText) root.getChildAt(1);
        Button login = find(root, Button.class);

        // With both fields empty, the toast is asserted at once without waiting, so this refusal
        // happens on the click itself.
        login.performClick();
        assertTrue(ShadowToast.showedToast("Please enter your e-mail and password."));
        email.setText("demo@example.com");
        password.setText("nope");
        login.performClick();
        // The wrong-password reply comes back asynchronously. Waiting until the button is enabled
        // again as well makes sure the attempt is over before the fields change.
        waitFor(() -> ShadowToast.showedToast("Wrong e-mail or password") && login.isEnabled());
        // A failed attempt must leave the application holding the very EMPTY_USER instance.
        assertSame(UserLoginInfo.EMPTY_USER, SnappiiApplication.getInstance().getUserInfo());

        password.setText("demo1234");
        login.performClick();
        // Only the successful login calls the listener, so this returns the reported user, and the
        // application must hold that same instance.
        UserLoginInfo user = waitFor(loggedIn::get);
        assertEquals("Demo User", user.getName());
        assertSame(user, SnappiiApplication.getInstance().getUserInfo());
    }
}
