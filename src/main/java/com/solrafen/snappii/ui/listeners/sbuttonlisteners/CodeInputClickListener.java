/*
 * Handles taps on a code input by launching a barcode or QR scanner. It first requests camera and
 * vibrate permissions, then builds a scanner intent from the control's settings. The intent starts
 * with a request code tied to the control id, so the result can be routed back through the result
 * bus. When permissions are denied, an explanation dialog with a settings button is shown only if
 * the system says a camera rationale is due. The context must be an Activity that is also a
 * RxPermissionDispatcherActivity, since it is cast to both.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.scanner.ScannerIntentBuilder;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.utils.Utils;
import com.the_mobile_app_shop.load_one_app.R;

import rx.functions.Action1;

import snappii.store2phone.com.permissiondispatcher.PermissionDialog;
import snappii.store2phone.com.permissiondispatcher.PermissionsReport;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class CodeInputClickListener implements Executor {
    public static final String TAG = CodeInputClickListener.class.getSimpleName();

    private final Context context;
    private final CodeInput codeInput;

    public CodeInputClickListener(Context context, CodeInput codeInput) {
        this.context = context;
        this.codeInput = codeInput;
    }

    @Override
    public void execute() {
        startScanner();
    }

    private void startScanner() {
        new RxPermissionDispatcher((RxPermissionDispatcherActivity) context)
                .requestReport(Manifest.permission.CAMERA, Manifest.permission.VIBRATE)
                .subscribe(new Action1<PermissionsReport>() {
                               @Override
                               public void call(PermissionsReport permissionsReport) {
                                   // A permission absent from the manifest can never be granted,
                                   // so the user is told and nothing else happens.
                                   if (!permissionsReport.isAllPermissionsContainsInManifest()) {
                                       Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                                       return;
                                   }

                                   if (permissionsReport.isAllPermissionsGranted()) {
                                       startIntent();
                                   } else {
                                       // Only the camera decides whether to explain; a denial with
                                       // no rationale due ends silently.
                                       boolean shouldShowRequestRationaleForCamera = RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.CAMERA);
                                       if (shouldShowRequestRationaleForCamera) {
                                           doShowRationale();
                                       }
                                   }
                               }
                           }
                );
    }

    private void startIntent() {
        ScannerIntentBuilder intentBuilder = new ScannerIntentBuilder(context);
        // Front camera is opt-in; without the flag the builder's default camera is used.
        if (codeInput.isUseFrontCamera()) {
            intentBuilder.useFrontCamera();
        }

        // QR and bar modes are exclusive: any input not flagged as QR scans bar codes.
        if (codeInput.isQRCode()) {
            intentBuilder.qrMode();
        } else {
            intentBuilder.barMode();
        }

        Intent intent = intentBuilder.build();
        // A null intent, or one no installed app can handle, leads to a toast rather than a failed
        // start.
        if (intent != null && intent.resolveActivity(context.getPackageManager()) != null) {
            SBundle sBundle = new SBundle(codeInput.getControlId());
            // Keyed on this control's id so the scan result can be matched back to this input.
            int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
            Activity activity = (Activity) context;
            activity.startActivityForResult(intent, requestCode);
        } else {
            Log.e(TAG, "No scanners found on device");
            Toast.makeText(context, "No scanners found on device", Toast.LENGTH_SHORT).show();
        }
    }

    private void doShowRationale() {
        PermissionDialog.Builder.withContext(context)
                .setMessage("Camera permission is needed to use the scanner")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build().showExplanation();
    }
}
