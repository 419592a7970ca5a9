/*
 * Shows a non-cancelable dialog that runs continuous speech recognition, animating a progress view
 * from the recognizer's callbacks and collecting recognized phrases. The recognizer is created in
 * onResume, only when RECORD_AUDIO is granted, and is torn down in onPause. Each result appends
 * its best match and restarts listening, so the session runs until the stop button is pressed or
 * an error not marked for retry arrives. The outcome goes to a SpeechListener through sendResult:
 * accumulated text as success, otherwise an error message, otherwise nothing.
 */
package com.solrafen.snappii.speechtotext;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class SpeechToTextDialogFragment extends DialogFragment implements RecognitionListener, View.OnClickListener {
    public static final String TAG = SpeechToTextDialogFragment.class.getSimpleName();

    /**
     * Non-null only between an onResume that had the audio permission and the next onPause.
     */
    private SpeechRecognizer sr;
    /**
     * Stays null until the first non-empty result arrives; later phrases are joined to it with
     * single spaces.
     */
    private String recognizedText;

    private SpeechProgressView speechProgressView;
    private SpeechListener listener;

    /**
     * Title and stop text travel in the arguments bundle under the keys that onViewCreated reads
     * back. The listener is kept only in a field.
     */
    public static SpeechToTextDialogFragment newInstance(String speechTitle, String cancelText, SpeechListener listener) {
        SpeechToTextDialogFragment dialogFragment = new SpeechToTextDialogFragment();
        dialogFragment.setCancelable(false);
        dialogFragment.setListener(listener);
        Bundle args = new Bundle();
        args.putString("speech_title", speechTitle);
        args.putString("text_stop", cancelText);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.speech_to_text_picker, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        Bundle arguments = getArguments();
        String speech_title = arguments.getString("speech_title");
        String textStop = arguments.getString("text_stop");

        // The title view is made visible only when a title was supplied; otherwise it keeps the
        // visibility set in the layout.
        if (speech_title != null) {
            TextView textView = (TextView) view.findViewById(R.id.speech_title);
            textView.setText(speech_title);
            textView.setVisibility(View.VISIBLE);
        }

        speechProgressView = (SpeechProgressView) view.findViewById(R.id.recognition_view);

        Button stopButton = (Button) view.findViewById(R.id.speech_stop);
        stopButton.setOnClickListener(this);
        if (textStop != null) {
            stopButton.setText(textStop);
        }
    }

    @Override
    public void onResume() {
        int permissionStatus = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.RECORD_AUDIO);

        // Without the permission no recognizer is created and nothing starts; the dialog stays
        // open without listening until the stop button is pressed.
        if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
            sr = SpeechRecognizer.createSpeechRecognizer(getActivity());
            sr.setRecognitionListener(this);
            startRecognition();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Pausing destroys the recognizer, and the next onResume builds a fresh one and starts
        // listening again, while recognizedText keeps the phrases gathered so far.
        speechProgressView.stop();
        if (sr != null) {
            sr.stopListening();
            sr.cancel();
            sr.destroy();
        }

        sr = null;
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Passing null means the listener hears only about text already recognized; with none
        // collected, stopping reports nothing.
        if (R.id.speech_stop == v.getId()) {
            sendResult(null);
            dismiss();
        }
    }

    private void startRecognition() {
        startVoiceRecognition();
        speechProgressView.play();
    }

    private void startVoiceRecognition() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getActivity().getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // The extra takes a long in milliseconds, so this asks for five seconds of silence before
        // the input may be treated as complete.
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 5000L);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        sr.startListening(intent);
    }

    @Override
    public void onReadyForSpeech(Bundle params) {

    }

    @Override
    public void onBeginningOfSpeech() {
        speechProgressView.onBeginningOfSpeech();
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        speechProgressView.onRmsChanged(rmsdB);
    }

    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    @Override
    public void onEndOfSpeech() {
        speechProgressView.onEndOfSpeech();
    }


    @Override
    public void onError(int error) {
        String text;
        boolean tryAgain;
        // Each error code is mapped to a log message and a choice between restarting the
        // recognizer and ending the dialog.
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                text = "Audio recording error";
                tryAgain = true;
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                text = "Client side error";
                tryAgain = false;
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                text = "Insufficient permissions";
                tryAgain = false;
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                text = "Network error";
                tryAgain = true;
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                text = "Network timeout";
                tryAgain = true;
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                text = "No match";
                tryAgain = true;
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                text = "RecognitionService busy";
                tryAgain = true;
                break;
            case SpeechRecognizer.ERROR_SERVER:
                text = "error from server";
                tryAgain = true;
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                text = "No speech input";
                tryAgain = false;
                break;
            default:
                text = "Not recognised";
                tryAgain = true;
                break;
        }
        Log.d(TAG, "code = " + error + ", message = " + text);
        // A retry cancels the current session before starting a new one on the same recognizer.
        // Ending calls sendResult, which prefers collected text, so ERROR_SPEECH_TIMEOUT after one
        // recognized phrase still reports success rather than "No speech input".
        if (tryAgain) {
            sr.cancel();
            startVoiceRecognition();
        } else {
            sendResult(text);
            dismiss();
        }
    }

    @Override
    public void onResults(Bundle bundle) {
        ArrayList<String> results = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        String res = null;
        if (results != null) {
            // Only the first candidate is used; the rest of the list is ignored.
            res = results.get(0);
        }
        // Empty or missing matches leave the text unchanged. For example, results "hello" then
        // "world" give "hello world".
        if (res != null && !res.isEmpty()) {
            if (recognizedText != null) {
                recognizedText = recognizedText + " " + res;
            } else {
                recognizedText = res;
            }

        }

        // Listening restarts after every result, including empty ones, which keeps the recognition
        // continuous.
        startVoiceRecognition();
    }


    @Override
    public void onPartialResults(Bundle partialResults) {

    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }

    private void sendResult(String errorMessage) {
        // A dialog the system re-created (after a rotation) has no listener: its input is gone.
        if (listener == null) {
            return;
        }
        // Recognized text wins over any error message; with neither present the listener is not
        // called at all.
        if (recognizedText != null) {
            listener.onSuccess(recognizedText);
        } else if (errorMessage != null) {
            listener.onError(errorMessage);
        }
    }

    private void setListener(SpeechListener listener) {
        this.listener = listener;
    }

    public interface SpeechListener {
        void onError(String message);

        void onSuccess(String message);
    }
}
