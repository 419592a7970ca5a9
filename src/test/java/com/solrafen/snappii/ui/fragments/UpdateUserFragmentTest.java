/*
 * Opens the edit-profile form through the settings menu item and checks three outcomes against the
 * stub server: new passwords that differ, a wrong current password, and a successful save. The
 * form is pre-filled with the signed-in user's e-mail. After the successful save, the
 * application's user carries the new name. Every attempt goes through save, which fills the four
 * fields, taps save and waits for the matching toast.
 */
package com.solrafen.snappii.ui.fragments;

import static com.solrafen.snappii.TestUtils.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.ui.activities.MainActivity;
import com.solrafen.snappii.ui.activities.settings.SettingsActivity;
import com.the_mobile_app_shop.load_one_app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateUserFragmentTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Fills name, new password, its repeat and current password, taps save, then polls until the
     * expected toast appeared and the attempt is over. The attempt counts as over when the button
     * is enabled again or the form is no longer attached to a window. Toasts are reset first, so
     * one from an earlier attempt cannot satisfy the wait.
     */
    private static void save(View form, String expected, String name, String newPassword, String verify, String current) throws Exception {
        ((TextView) form.findViewById(R.id.txt_signup_username)).setText(name);
        ((TextView) form.findViewById(R.id.txt_signup_password)).setText(newPassword);
        ((TextView) form.findViewById(R.id.txt_signup_verify_password)).setText(verify);
        ((TextView) form.findViewById(R.id.txt_current_password)).setText(current);
        ShadowToast.reset();
        View save = form.findViewById(R.id.btn_save);
        save.performClick();
        waitFor(() -> (save.isEnabled() || !form.isAttachedToWindow()) && ShadowToast.showedToast(expected));
    }

    @Test
    public void settingsEditProfileUpdatesTheSignedInUser() throws Exception {
        MainActivity activity = launch();
        signIn(activity, "demo@example.com", "demo1234");
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_settings);
        // The menu click only records the settings intent, so the settings activity is built by
        // hand from that intent and taken through setup.
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ListView list = waitFor(() -> find(settings.getWindow().getDecorView(), ListView.class));
        // A click on the first list item opens the update-user form, whose fragment is then found
        // by tag once its view exists.
        list.performItemClick(null, 0, 0);
        View form = waitFor(() -> settings.getFragmentManager().findFragmentByTag("update_user_fragment").getView());
        assertEquals("demo@example.com", ((TextView) form.findViewById(R.id.txt_signup_email)).getText().toString());
        assertEquals("Current password", ((TextView) form.findViewById(R.id.textView4)).getText().toString());

        save(form, "Passwords do not match.", "Demo Baker", "new1", "new2", "demo1234");
        // With the new-password fields empty and a wrong current password, the error reported must
        // be the current password.
        save(form, "The current password is wrong", "Demo Baker", "", "", "wrong");
        save(form, "Your profile was updated successfully.", "Demo Baker", "new1", "new1", "demo1234");
        assertEquals("Demo Baker", SnappiiApplication.getInstance().getUserInfo().getName());
    }
}
