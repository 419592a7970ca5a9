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

    private static String save(View form, String name, String newPassword, String verify, String current) throws Exception {
        ((TextView) form.findViewById(R.id.txt_signup_username)).setText(name);
        ((TextView) form.findViewById(R.id.txt_signup_password)).setText(newPassword);
        ((TextView) form.findViewById(R.id.txt_signup_verify_password)).setText(verify);
        ((TextView) form.findViewById(R.id.txt_current_password)).setText(current);
        ShadowToast.reset();
        View save = form.findViewById(R.id.btn_save);
        save.performClick();
        return waitFor(() -> save.isEnabled() || !form.isAttachedToWindow() ? ShadowToast.getTextOfLatestToast() : null);
    }

    @Test
    public void settingsEditProfileUpdatesTheSignedInUser() throws Exception {
        MainActivity activity = launch();
        signIn(activity, "demo@example.com", "demo1234");
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_settings);
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ListView list = waitFor(() -> find(settings.getWindow().getDecorView(), ListView.class));
        list.performItemClick(null, 0, 0);
        View form = waitFor(() -> settings.getFragmentManager().findFragmentByTag("update_user_fragment").getView());
        assertEquals("demo@example.com", ((TextView) form.findViewById(R.id.txt_signup_email)).getText().toString());
        assertEquals("Current password", ((TextView) form.findViewById(R.id.textView4)).getText().toString());

        assertEquals("Passwords do not match.", save(form, "Demo Baker", "new1", "new2", "demo1234"));
        assertEquals("The current password is wrong", save(form, "Demo Baker", "", "", "wrong"));
        assertEquals("Your profile was updated successfully.", save(form, "Demo Baker", "new1", "new1", "demo1234"));
        assertEquals("Demo Baker", SnappiiApplication.getInstance().getUserInfo().getName());
    }
}
