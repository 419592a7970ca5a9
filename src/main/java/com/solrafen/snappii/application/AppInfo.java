package com.solrafen.snappii.application;

import java.io.Serializable;

/**
 * The server's getAppInfo answer: the published version of the app and its billing state.
 */
public class AppInfo implements Serializable {

    private long appId;
    private String name;
    private long version;
    private boolean expired;
    private boolean billing;
    private boolean trial;

    public long getAppId() {
        return appId;
    }

    public String getName() {
        return name;
    }

    public long getVersion() {
        return version;
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean hasBilling() {
        return billing;
    }

    public boolean isTrial() {
        return trial;
    }
}
