/*
 * Holds the single AppStorage for the loaded app, rooted at apps/<appId> inside the internal
 * directory. init() must run before getAppStorage().
 */
package com.solrafen.snappii.storage;

import java.io.File;

/**
 * The loaded app's folders in the device's internal storage.
 */
public class InternalStorageProvider {

    private static final InternalStorageProvider instance = new InternalStorageProvider();

    private AppStorage appStorage;

    public static InternalStorageProvider getInstance() {
        return instance;
    }

    /**
     * Calling init() again with another configuration replaces the storage, so callers that ask
     * later get the new app's folders.
     */
    public void init(StorageConfiguration configuration) {
        appStorage = new AppStorage(new File(new File(configuration.getInternalDir(), "apps"), configuration.getAppId()));
    }

    public AppStorage getAppStorage() {
        // Fails fast instead of returning null when init() has not run yet.
        if (appStorage == null) {
            throw new IllegalStateException("Storage is not initialized");
        }
        return appStorage;
    }
}
