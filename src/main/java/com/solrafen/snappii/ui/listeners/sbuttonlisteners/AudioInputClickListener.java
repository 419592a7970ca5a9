/*
 * Handles taps on an audio input: with no recording it goes straight to recording, otherwise it
 * offers Play, Record and Clear in a dialog. Recording first asks for the microphone and wake-lock
 * permissions. It then launches a sound recorder for a new file in app media storage, with a
 * request code tied to the control id so the result can be routed back through the result bus.
 * Playback hands the saved path to any installed audio player. The context is cast to Activity and
 * to the permission dispatcher's activity type, so it must be both.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.AudioInput;
import com.solrafen.snappii.soundrecorder.SoundRecorderIntentBuilder;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.view.SAudioInputView;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SAudioValue;
import com.the_mobile_app_shop.load_one_app.R;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

import rx.functions.Action1;

import snappii.store2phone.com.permissiondispatcher.PermissionDialog;
import snappii.store2phone.com.permissiondispatcher.PermissionsReport;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class AudioInputClickListener implements Executor {

    private static final String TAG = AudioInputClickListener.class.getSimpleName();

    private final Context context;
    private final AudioInput audioInput;
    private final SAudioInputView inputView;

    public AudioInputClickListener(Context context, AudioInput audioInput, SAudioInputView inputView) {
        this.context = context;
        this.audioInput = audioInput;
        this.inputView = inputView;
    }

    @Override
    public void execute() {
        final SAudioValue value = inputView.getValue();
        // A null value and a value flagged empty both count as having no recording.
        if (value == null || value.isEmpty()) {
            startRecord();
        } else {
            // Order matters: the dialog passes the index of the tapped item, and the switch below
            // maps 0, 1 and 2 to these three entries.
            String[] options = {
                    Utils.getLocalString("playButton", "Play"),
                    Utils.getLocalString("recordButton", "Record"),
                    Utils.getLocalString("clearButton", "Clear")
            };

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            startPlaying(value);
                            break;
                        case 1:
                            startRecord();
                            break;
                        case 2:
                            clear();
                            break;
                    }
                }
            };

            new AlertDialog.Builder(context)
                    .setItems(options, listener)
                    .setCancelable(true)
                    .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).create().show();
        }
    }

    private void clear() {
        // Replaces the view's value with a fresh empty value for the same control instead of
        // changing the old one in place.
        final SAudioValue newValue = new SAudioValue(audioInput.getControlId());
        newValue.setEmpty(true);
        inputView.setValue(newValue);
    }

    private void startPlaying(SAudioValue value) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri fileUri = Uri.parse(value.getPath());
        if (StringUtils.isEmpty(fileUri.getScheme())) {
            fileUri = FileUtils.convertUriForFileProvider(context, new File(value.getPath()));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        intent.setDataAndType(fileUri, "audio/*");
        Activity activity = (Activity) context;
        // Checking for a handler first avoids starting an intent no installed app can take; the
        // user gets a toast instead.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            Log.e(TAG, "No audio players found on device");
            Toast.makeText(context, "No audio players found on device", Toast.LENGTH_LONG).show();
        }
    }

    private void startRecord() {
        new RxPermissionDispatcher((RxPermissionDispatcherActivity) context)
                .requestReport(Manifest.permission.RECORD_AUDIO, Manifest.permission.WAKE_LOCK)
                .subscribe(new Action1<PermissionsReport>() {
                    @Override
                    public void call(PermissionsReport permissionsReport) {
                        // Missing manifest entries are reported and stop the flow before grant
                        // status is looked at.
                        if (!permissionsReport.isAllPermissionsContainsInManifest()) {
                            Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (permissionsReport.isAllPermissionsGranted()) {
                            startIntent();
                        } else {
                            // Only the microphone permission decides whether to explain; if
                            // permissions are denied and no rationale is due, the tap simply does
                            // nothing.
                            boolean shouldShowRequestRationaleForAudio = RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.RECORD_AUDIO);
                            if (shouldShowRequestRationaleForAudio) {
                                doShowRationale();
                            }
                        }
                    }
                });
    }

    private void doShowRationale() {
        PermissionDialog.Builder.withContext(context)
                .setMessage("Audio permission is needed to record the sound")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build().showExplanation();
    }

    private void startIntent() {
        final Intent intent = getSoundRecorderIntent();
        if (intent != null && intent.resolveActivity(context.getPackageManager()) != null) {
            SBundle sBundle = new SBundle(audioInput.getControlId());
            // The code comes from the result bus, keyed on a bundle holding this control's id, so
            // the recording result can be matched back to this input.
            int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
            Activity activity = (Activity) context;
            activity.startActivityForResult(intent, requestCode);
        } else {
            Log.e(TAG, "No sound recorders found on device");
            Toast.makeText(context, "No sound recorders found on device", Toast.LENGTH_SHORT).show();
        }
    }

    private Intent getSoundRecorderIntent() {
        // Named from the current time in milliseconds plus .mp4, so each recording gets a new
        // file.
        File file = InternalStorageProvider.getInstance().getAppStorage().media()
                .newFile(System.currentTimeMillis() + ".mp4");

        Uri fileUri = Uri.fromFile(file);

        // Quality is passed as the enum's ordinal, so the number sent depends on the enum's
        // declaration order.
        SoundRecorderIntentBuilder builder = new SoundRecorderIntentBuilder(context)
                .setMaxDuration(audioInput.getMaxDuration())
                .setQuality(audioInput.getRecordQuality().ordinal())
                .setFile(fileUri);

        return builder.build();
    }
}
