/*
 * Signs a user in three times against the stub server and ends each session a different way: the
 * account tab's logout button with a confirmation, a tab change to tab_logout, and the options
 * menu's logout item with a confirmation. After each logout it waits until the app holds the empty
 * user and the server has no session for that user id. Before each logout, login asserts that the
 * server has a session for the signed-in user.
 */
package com.solrafen.snappii.utils;

import static com.solrafen.snappii.TestUtils.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.stubserver.StubCommands;
import com.solrafen.snappii.ui.activities.MainActivity;
import com.solrafen.snappii.ui.listeners.TabChanger;
import com.the_mobile_app_shop.load_one_app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LoginUtilsTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Returns the user id so logsOut can later wait for exactly that session to disappear.
     */
    private int login(MainActivity activity) throws Exception {
        int id = signIn(activity, "demo@example.com", "demo1234").getID();
        assertTrue(server.getServer().getCommands().hasSession(id));
        return id;
    }

    private void confirm() throws Exception {
        AlertDialog dialog = waitFor(new Callable<AlertDialog>() {
            @Override
            public AlertDialog call() {
                // Null until the latest dialog is an AlertDialog that is showing; the positive
                // button is then clicked to confirm.
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                        ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
            }
        });
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The logout ends the user here and on the server, and the launcher loads the app anew for nobody. */
    private void logsOut(MainActivity activity, int userId, Action logout) throws Exception {
        reloadedAfter(activity, logout);
        StubCommands commands = server.getServer().getCommands();
        // In the stub server, hasSession matches any session starting with "id:", so a session
        // left on any device keeps this wait going.
        waitFor(() -> SnappiiApplication.getInstance().getUserInfo() == UserLoginInfo.EMPTY_USER && !commands.hasSession(userId));
    }

    @Test
    public void logoutButtonTabAndMenuEndTheSession() throws Exception {
        MainActivity activity = launch();
        int id = login(activity);
        showTab(activity, "tab_account");
        logsOut(activity, id, () -> {
            control(activity, "logout_button").performClick();
            confirm();
        });

        int again = login(activity);
        // The tab route ends the session without a confirmation dialog, so confirm is not called
        // here.
        logsOut(activity, again, () -> new TabChanger().changeTab("tab_logout", activity));

        int third = login(activity);
        logsOut(activity, third, () -> {
            Shadows.shadowOf(activity).clickMenuItem(R.id.menu_logout);
            confirm();
        });
    }
}
