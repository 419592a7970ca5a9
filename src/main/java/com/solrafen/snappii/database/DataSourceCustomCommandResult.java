package com.solrafen.snappii.database;

/**
 * Outcome of a custom list operation run on the server (read from its JSON reply).
 */
public class DataSourceCustomCommandResult {

    private boolean success;

    private int errorCode;

    private String errorMessage;

    public boolean isSuccess() {
        return success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

}
