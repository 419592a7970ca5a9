package com.solrafen.snappii.submit.actionResult;

/**
 * What one submit or prepare task ended with: success, the text shown to the user and the
 * action's type and response type.
 */
public class ActionResult {
    private boolean success;
    private String result;
    private String actionType;
    private String responseType;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getResponseType() {
        return responseType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

    /**
     * True when the tasks after a failed one must not run.
     */
    public boolean failNextOnError() {
        return false;
    }

    /**
     * False when a failed submit must be dropped from the queue instead of retried.
     */
    public boolean isRecoverableAfterError() {
        return true;
    }
}
