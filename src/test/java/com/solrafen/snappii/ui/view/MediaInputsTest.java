/*
 * Robolectric tests that drive the media inputs on the second page of the order tab and check what
 * ends up in the form's value. openDetailsPage grants permissions, launches the main activity and
 * opens that page before each test. tap clicks a control and drains the main looper.
 * deviceAppStarted takes the intent the activity started for a result, and answer hands a result
 * back for that same intent. value reads a control's value from the form. clip writes a small file
 * whose URI stands in for what a device app returns. A device app has to be installed for an
 * action before the tap, or the input shows a toast instead.
 */
package com.solrafen.snappii.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.TextView;

import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.TestUtils;
import com.solrafen.snappii.scanner.ScannerIntentBuilder;
import com.solrafen.snappii.ui.activities.MainActivity;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.values.SAudioValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SValue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MediaInputsTest {
    @Rule
    public StubServerRule server = new StubServerRule();
    /**
     * JUnit creates this folder before each test and deletes it afterwards, so the files clip
     * writes never outlive one test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;
    private FormView form;

    @Before
    public void openDetailsPage() throws Exception {
        // Permissions are granted before the activity starts, so the inputs find them already
        // granted when a control is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WAKE_LOCK, Manifest.permission.CAMERA, Manifest.permission.VIBRATE);
        activity = TestUtils.launch();
        form = TestUtils.showTab(activity, "tab_order");
        TestUtils.showPage(form, 1);
    }

    /**
     * Idling the main looper after the click runs the work the click posted, such as starting an
     * activity or showing a dialog, before the caller inspects it.
     */
    private void tap(String controlId) throws Exception {
        Thread.sleep(500); // a tap within 500 ms of the last one is ignored
        TestUtils.control(activity, controlId).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Robolectric hands out each started intent only once, so call this once per tap that starts
     * an app.
     */
    private Intent deviceAppStarted() {
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * The idle after the result lets the activity's result handling store the value before the
     * next assertion reads it.
     */
    private void answer(Intent request, int resultCode, Intent result) {
        shadowOf(activity).receiveResult(request, resultCode, result);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The form's value is read again on every call, so it reflects the most recent result.
     */
    private SValue value(String controlId) {
        SFormValue formValue = form.getValue();
        return formValue.getValueByControlId(controlId);
    }

    /**
     * Three bytes make the file non-empty; its file URI is passed back as a device app's result
     * data.
     */
    private Uri clip(String name) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return Uri.fromFile(file);
    }

    /** The recorder's, camera's and scanner's results and a drawn stroke become the inputs' values. */
    @Test
    public void deviceAppResultsAndDrawingsBecomeValues() throws Exception {
        // With handlers installed for these three actions, the taps below start an app; without
        // them the second test shows a toast instead.
        TestUtils.installDeviceApp(MediaStore.Audio.Media.RECORD_SOUND_ACTION, null, null);
        TestUtils.installDeviceApp(MediaStore.ACTION_VIDEO_CAPTURE, null, null);
        TestUtils.installDeviceApp(ScannerIntentBuilder.ACTION_SCAN, null, null);

        tap("voice_note");
        Intent recorder = deviceAppStarted();
        // The recorder is asked for a duration limit of 30 seconds.
        assertEquals(30, recorder.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        answer(recorder, Activity.RESULT_OK, new Intent().setData(clip("rec.mp4")));
        // The recorder returned rec.mp4, but the stored file is named voice_note.m4a, after the
        // control id rather than the returned file.
        assertEquals("voice_note.m4a", new File(((SAudioValue) value("voice_note")).getPath()).getName());

        // Tapping an input that already has a value opens a three-item choice list instead of the
        // recorder; item 2 clears the value.
        tap("voice_note");
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, choices.getListView().getAdapter().getCount());
        shadowOf(choices).clickOnItem(2);
        assertTrue(value("voice_note").isEmpty());

        tap("video_note");
        answer(deviceAppStarted(), Activity.RESULT_OK, new Intent().setData(clip("clip.mp4")));
        assertFalse(value("video_note").isEmpty());

        tap("coupon_code");
        Intent scanner = deviceAppStarted();
        // The scanner intent asks for QR mode through the SCAN_MODE extra.
        assertEquals("QR_CODE_MODE", scanner.getStringExtra("SCAN_MODE"));
        answer(scanner, Activity.RESULT_OK, new Intent().putExtra(ScannerIntentBuilder.EXTRA_RESULT, "SAVE10"));
        assertEquals("SAVE10", value("coupon_code").getTextValue());
        // The scanned text appears both in the value and in the control's text view.
        assertEquals("SAVE10", TestUtils.find(TestUtils.control(activity, "coupon_code"), TextView.class).getText().toString());

        // Each loop iteration covers one control that is an SDrawView.
        for (String id : new String[]{"draw_button", "signature"}) { // a drawing button and a drawing input
            SDrawView canvas = TestUtils.control(activity, id);
            long t = SystemClock.uptimeMillis();
            // A down, move and up sequence 10 ms apart draws a single stroke; after the up, the
            // control's value points at an image file with at least one byte.
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 40, 30, 0));
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 30, 0));
            assertTrue(new File(((SImageValue) value(id)).getPath()).length() > 0);
        }
    }

    /** Without the device app the user is told; a cancelled recording changes nothing. */
    @Test
    public void missingDeviceAppsAndCancelledResults() throws Exception {
        // With no app installed for the action, the tap only shows a toast and starts nothing.
        tap("voice_note");
        assertTrue(ShadowToast.showedToast("No sound recorders found on device"));
        tap("coupon_code");
        assertTrue(ShadowToast.showedToast("No scanners found on device"));

        TestUtils.installDeviceApp(MediaStore.ACTION_VIDEO_CAPTURE, null, null);
        tap("video_note");
        // A cancelled result with null data leaves the video input empty.
        answer(deviceAppStarted(), Activity.RESULT_CANCELED, null);
        assertTrue(value("video_note").isEmpty());
    }
}
