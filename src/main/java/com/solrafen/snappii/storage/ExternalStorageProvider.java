package com.solrafen.snappii.storage;

import com.solrafen.snappii.SnappiiApplication;

import java.io.File;

/**
 * The loaded app's folder in the app's external storage (internal storage when there is none).
 */
public class ExternalStorageProvider {

    private static final ExternalStorageProvider instance = new ExternalStorageProvider();

    public static ExternalStorageProvider getInstance() {
        return instance;
    }

    public void init(StorageConfiguration configuration) {
        File external = SnappiiApplication.getInstance().getExternalFilesDir(null);
        File base = external != null ? external : configuration.getInternalDir();
        new File(new File(base, "apps"), configuration.getAppId()).mkdirs();
    }
}
