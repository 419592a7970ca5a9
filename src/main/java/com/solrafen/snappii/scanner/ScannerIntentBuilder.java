package com.solrafen.snappii.scanner;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the intent for a barcode / QR scanner app (the common SCAN action). The code read comes
 * back in the result's EXTRA_RESULT.
 */
public class ScannerIntentBuilder {
    public static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    public static final String EXTRA_RESULT = "SCAN_RESULT";
    public static final String EXTRA_RESULT_FORMAT = "SCAN_RESULT_FORMAT";

    private String mode = "PRODUCT_MODE";
    private boolean frontCamera;

    public ScannerIntentBuilder(Context context) {
        // the context is not needed to build the intent
    }

    public ScannerIntentBuilder useFrontCamera() {
        frontCamera = true;
        return this;
    }

    public ScannerIntentBuilder qrMode() {
        mode = "QR_CODE_MODE";
        return this;
    }

    public ScannerIntentBuilder barMode() {
        mode = "PRODUCT_MODE";
        return this;
    }

    public Intent build() {
        Intent intent = new Intent(ACTION_SCAN);
        intent.putExtra("SCAN_MODE", mode);
        intent.putExtra("SCAN_CAMERA_ID", frontCamera ? 1 : 0);
        intent.putExtra("SAVE_HISTORY", false);
        return intent;
    }
}
