/*
 * Checks several action buttons against intents and toasts recorded by Robolectric shadows: share,
 * video, contact picking, reminders with their runtime permissions, and the toasts shown when no
 * device app can take the intent. The first test calls installDeviceApp for a view action over
 * https and a pick action over content before launch. The last test makes no such calls and
 * expects the "not found" toasts. Results are read from started intents, toasts or form values
 * after idling the main looper.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.TestUtils;
import com.solrafen.snappii.ui.activities.MainActivity;
import com.solrafen.snappii.ui.view.form.FormView;
import com.the_mobile_app_shop.load_one_app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OtherButtonsTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Content URI that the fake contact cursor is registered for and that the pick result hands
     * back.
     */
    private static final Uri CONTACT = Uri.parse("content://com.android.contacts/data/7");

    /**
     * Clicks the control, then idles the main looper so work posted by the click has run before
     * the caller checks.
     */
    private static void tap(Activity activity, String controlId) throws Exception {
        TestUtils.control(activity, controlId).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Share sends the text and link, the video button opens its YouTube id, a picked contact fills the target. */
    @Test
    public void shareVideoAndSelectContact() throws Exception {
        TestUtils.installDeviceApp(Intent.ACTION_VIEW, null, "https");
        TestUtils.installDeviceApp(Intent.ACTION_PICK, null, "content");
        MainActivity activity = TestUtils.launch();

        tap(activity, "share_button");
        // The shared intent comes as the EXTRA_INTENT of the started intent. Its EXTRA_TEXT must
        // start with the message and a link and end with the feed path.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = shared.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Have a look at this shop http") && text.endsWith("/content/rss.xml"));

        tap(activity, "video_button");
        assertEquals("https://www.youtube.com/watch?v=abcdefghijk", shadowOf(activity).getNextStartedActivity().getDataString());

        FormView form = TestUtils.showTab(activity, "tab_order");
        TestUtils.showPage(form, 2);
        tap(activity, "select_contact");
        // The pick is started for a result, and its intent is kept so the test can answer it.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The fake cursor always moves to first, returns column 0 as the name and column 1 as the
        // phone number, and does nothing on close.
        shadowOf(activity.getContentResolver()).setCursor(CONTACT, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public String getString(int column) {
                return new String[]{"Ann Baker", "+1 555 0199"}[column];
            }

            @Override
            public void close() {
            }
        });
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(CONTACT));
        ShadowLooper.idleMainLooper();
        // Only the column-0 name ends up as the order_note value.
        assertEquals("Ann Baker", form.getValue().getValueByControlId("order_note").getTextValue());
    }

    /** The reminders button opens its form only once the reminder permissions are granted. */
    @Test
    public void remindersAskForThePermissionsFirst() throws Exception {
        MainActivity activity = TestUtils.launch();
        TestUtils.showPage(TestUtils.showTab(activity, "tab_order"), 2);
        String[] asked = {Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.WAKE_LOCK};
        tap(activity, "reminders_button");
        // The permission request is answered by hand with one of the two permissions denied, which
        // must bring up the permissions error toast.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.permissionsErrorMessage)));

        // Once both permissions are granted, the same tap opens the reminders form, which form()
        // finds by its control id.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        tap(activity, "reminders_button");
        assertEquals("reminders_form", TestUtils.form(activity, "reminders_form").getControlId());
    }

    /** With no player or contacts app on the device the user is told so. */
    @Test
    public void missingDeviceAppsAreReported() throws Exception {
        MainActivity activity = TestUtils.launch();
        tap(activity, "video_button");
        assertTrue(ShadowToast.showedToast("No video players found on device"));
        TestUtils.showPage(TestUtils.showTab(activity, "tab_order"), 2);
        tap(activity, "select_contact");
        assertTrue(ShadowToast.showedToast("No contacts app found on device"));
    }
}
