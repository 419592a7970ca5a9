package com.solrafen.snappii.application.configloader;

/**
 * Keeps the last loaded config of an app for one user, with its version.
 */
public interface ConfigCache {

    String getConfig(ConfigVersion version);

    void putConfig(ConfigVersion version, String config);
}
