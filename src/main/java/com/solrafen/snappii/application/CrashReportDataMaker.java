package com.solrafen.snappii.application;

public interface CrashReportDataMaker {

    /**
     * Puts the loaded app's data into the crash reports.
     */
    void make();
}
