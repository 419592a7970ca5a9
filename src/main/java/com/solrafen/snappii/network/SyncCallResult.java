package com.solrafen.snappii.network;

/** Outcome of a synchronous server call: the reply text, or the exception that ended it. */
public class SyncCallResult {
    public String validResponse;
    public Exception exception;

    public boolean hasError() {
        return exception != null;
    }
}
