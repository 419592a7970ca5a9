/*
 * A config version as a value: two instances are equal when their numbers are equal.
 */
package com.solrafen.snappii.application.configloader;

import java.io.Serializable;

public class ConfigVersion implements Serializable {

    private final long version;

    public ConfigVersion(long version) {
        this.version = version;
    }

    public long getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfigVersion && ((ConfigVersion) o).version == version;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit version into an int the way Long.hashCode does; version 5 gives hash 5.
        return (int) (version ^ (version >>> 32));
    }

    @Override
    public String toString() {
        return "version " + version;
    }
}
