package com.solrafen.snappii.database.query;

/**
 * Outcome of an add or update: the record's primary key, or the error; pending when it was
 * queued to be sent once online.
 */
public class DataSourceAddResult {

    private final boolean success;

    private final String primaryKey;

    private final String error;

    private final boolean pending;

    public DataSourceAddResult(boolean success, String primaryKey, String error, boolean pending) {
        this.success = success;
        this.primaryKey = primaryKey;
        this.error = error;
        this.pending = pending;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public String getError() {
        return error;
    }

    public boolean isPending() {
        return pending;
    }

    @Override
    public String toString() {
        return "DataSourceAddResult{success=" + success + ", primaryKey=" + primaryKey
                + ", pending=" + pending + (error != null ? ", error=" + error : "") + "}";
    }
}
