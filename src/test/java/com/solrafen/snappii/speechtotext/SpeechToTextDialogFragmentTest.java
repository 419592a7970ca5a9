/*
 * Exercises the microphone on a text input. Tapping it either requests the record-audio permission
 * or opens the speech dialog fragment, which is found by its class-name tag. hear feeds one
 * recognition result with the given phrases to the latest speech recognizer. The first test grants
 * the permission through the activity's result callback and checks that dictated text reaches both
 * the input and the form value. The second test expects a no-match error to keep the dialog open
 * and a speech timeout to close it with a toast.
 */
package com.solrafen.snappii.speechtotext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.widget.ImageView;

import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.TestUtils;
import com.solrafen.snappii.ui.activities.MainActivity;
import com.solrafen.snappii.ui.view.STextInputView;
import com.solrafen.snappii.ui.view.form.FormView;
import com.the_mobile_app_shop.load_one_app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SpeechToTextDialogFragmentTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Each test sets this before calling tapMicrophone, which reads its fragment manager.
     */
    private MainActivity activity;

    private SpeechToTextDialogFragment tapMicrophone(STextInputView input) {
        TestUtils.find(input, ImageView.class).performClick();
        // The fragment is added by posted work, so the looper is idled before the lookup. A null
        // result means no dialog opened.
        ShadowLooper.idleMainLooper();
        return (SpeechToTextDialogFragment) activity.getFragmentManager()
                .findFragmentByTag(SpeechToTextDialogFragment.class.getName());
    }

    private static void hear(String... phrases) {
        Bundle bundle = new Bundle();
        // Builds one recognition result whose candidate list is the given phrases, in order.
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(phrases)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(bundle);
    }

    /** The permission is asked through the dispatcher; phrases heard go into the input. */
    @Test
    public void dictatedPhrasesGoIntoTheTextInput() throws Exception {
        activity = TestUtils.launch();
        FormView form = TestUtils.showTab(activity, "tab_order");
        STextInputView input = TestUtils.control(activity, "customer_name");

        // Without the permission the tap opens no dialog and requests the permission instead.
        assertNull(tapMicrophone(input));
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        // The grant is set on the app before the result callback, so a permission check made there
        // passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        SpeechToTextDialogFragment dialog = (SpeechToTextDialogFragment) activity.getFragmentManager()
                .findFragmentByTag(SpeechToTextDialogFragment.class.getName());
        assertNotNull(dialog);

        // Three result rounds. The test expects only the first candidate "two loaves" from this
        // one, nothing from the empty one and "please" from the last, joined as "two loaves
        // please".
        hear("two loaves", "of bread");
        hear("");
        hear("please");
        dialog.getView().findViewById(R.id.speech_stop).performClick();
        // Idles a full second so that delayed work after the stop click runs before the text is
        // checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals("two loaves please", input.getText().toString());
        // The form's stored value must follow the input, not only the text the view displays.
        assertEquals("two loaves please", form.getValue().getValueByControlId("customer_name").getTextValue());
    }

    /** A recoverable error listens again; a final one with nothing heard closes with its message. */
    @Test
    public void errorsRetryOrCloseWithTheirMessage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity = TestUtils.launch();
        TestUtils.showTab(activity, "tab_order");
        STextInputView input = TestUtils.control(activity, "customer_name");

        SpeechToTextDialogFragment dialog = tapMicrophone(input);
        // No match counts as recoverable, so the dialog must stay open.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        ShadowLooper.idleMainLooper();
        assertNotNull(dialog.getDialog());
        // A timeout with nothing heard must close the fragment and toast "No speech input",
        // leaving the input empty.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        ShadowLooper.idleMainLooper();
        assertNull(activity.getFragmentManager().findFragmentByTag(SpeechToTextDialogFragment.class.getName()));
        assertTrue(ShadowToast.showedToast("No speech input"));
        assertEquals("", input.getText().toString());
    }
}
