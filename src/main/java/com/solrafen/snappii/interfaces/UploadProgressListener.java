/*
 * Listener for upload start, finish and failure events, and for progress given as a value out of a
 * maximum.
 */
package com.solrafen.snappii.interfaces;

public interface UploadProgressListener {
    enum UploadEvent {
        STARTED, FINISHED, FAILED
    }

    void uploadEvent(UploadEvent event);

    void uploadProgressChanged(long progressValue, long maxValue);
}
