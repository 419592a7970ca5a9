package com.solrafen.snappii.database;

/**
 * Outcome of a custom list operation run on the server.
 */
public class DataSourceCustomCommandResult {

    private boolean success;

    private int errorCode;

    private String errorMessage;

    public DataSourceCustomCommandResult() {
    }

    public DataSourceCustomCommandResult(boolean success, int errorCode, String errorMessage) {
        this.success = success;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
