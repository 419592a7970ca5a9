package com.solrafen.snappii.storage;

import java.io.File;

/**
 * Where the loaded app keeps its files: the internal files folder and the app's id.
 */
public class StorageConfiguration {

    private final File internalDir;

    private final String appId;

    public StorageConfiguration(File internalDir, String appId) {
        this.internalDir = internalDir;
        this.appId = appId;
    }

    public File getInternalDir() {
        return internalDir;
    }

    public String getAppId() {
        return appId;
    }
}
