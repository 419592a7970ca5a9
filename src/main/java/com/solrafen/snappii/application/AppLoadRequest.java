/*
 * Describes which app to load and how. It is Serializable, so it can travel as an Intent extra
 * under EXTRA; LiveAppModule's restarter puts it there. The app id and branch are fixed when it is
 * built. The update state and the two flags are changed through setters and are only stored here.
 */
package com.solrafen.snappii.application;

import java.io.Serializable;

/**
 * What to load: the app id and its branch (0 development, 2 production).
 */
public class AppLoadRequest implements Serializable {

    public static final String EXTRA = "appLoadRequest";

    private final long appId;
    private final int branch;
    private int updateState;
    private boolean branchSelected;
    private boolean notCheckUpdate;

    public AppLoadRequest(long appId, int branch) {
        this.appId = appId;
        this.branch = branch;
    }

    public long getAppId() {
        return appId;
    }

    public int getBranch() {
        return branch;
    }

    public int getUpdateState() {
        return updateState;
    }

    public void setUpdateState(int updateState) {
        this.updateState = updateState;
    }

    public boolean isBranchSelected() {
        return branchSelected;
    }

    public void setBranchSelected(boolean branchSelected) {
        this.branchSelected = branchSelected;
    }

    public boolean isNotCheckUpdate() {
        return notCheckUpdate;
    }

    public void setNotCheckUpdate(boolean notCheckUpdate) {
        this.notCheckUpdate = notCheckUpdate;
    }
}
