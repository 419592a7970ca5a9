/*
 * Callback through which a listener receives a list of shared reports in one call.
 */
package com.solrafen.snappii.ui.listeners;

import com.solrafen.snappii.ui.view.SharedReport;

import java.util.List;

public interface SharedReportListener {
    void shareReportReceived(List<SharedReport> reports);
}
