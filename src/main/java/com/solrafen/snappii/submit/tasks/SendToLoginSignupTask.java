/*
 * Runs the shared flow for login and signup form submissions. Subclasses turn the form value into
 * LoginParams and send them to the server, and this class turns the synchronous reply into a
 * LoginSignupActionResult. run calls sendAction only when connected, and sendAction must call
 * makeParams before sentToServer because subclasses read the params through getParams. The reply
 * goes to a BasicLoginResponseHandler, whose listener marks the result as success or failure and,
 * for an activated user, stores the login info on the application. Any exception along the way
 * yields a failed result with the text "Internal error".
 */
package com.solrafen.snappii.submit.tasks;

import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.network.SyncCallResult;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.submit.actionResult.LoginSignupActionResult;
import com.solrafen.snappii.submit.model.SubmitInfo;
import com.solrafen.snappii.ui.BasicLoginResponseHandler;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

abstract class SendToLoginSignupTask extends FormSubmitTask {

    public static final String TAG = SendToLoginSignupTask.class.getSimpleName();

    private UniversalForm formControl;
    private SubmitInfo submitInfo;
    /**
     * Assigned by sendAction on every run and read by subclasses through getParams, so it is null
     * until sendAction has run.
     */
    private LoginParams params;

    public SendToLoginSignupTask(FormAction action, SFormValue formValue, UniversalForm formControl,
                                 SubmitInfo submitInfo) {
        super(action, formValue);
        this.formControl = formControl;
        this.submitInfo = submitInfo;
    }

    @Override
    public void run() {
        if (Utils.isConnected()) {
            ActionResult actionResult = sendAction(getAction(), getFormValue());
            setSuccessfullyFinished(actionResult.isSuccess());
            setActionResult(actionResult);
        }
    }

    private ActionResult sendAction(FormAction action, SFormValue formValue) {
        try {
            // This must come before sentToServer, since subclasses build their request from
            // getParams.
            params = makeParams(formValue);
            SyncCallResult response = sentToServer(action);
            return parseLoginResponse(response);
        } catch (Exception e) {
            Log.e(TAG, "sendToLoginSignup Exception", e);
            ActionResult result = new ActionResult();
            result.setSuccess(false);
            result.setResult("Internal error");
            return result;
        }
    }

    public abstract LoginParams makeParams(SFormValue formValue);

    public abstract SyncCallResult sentToServer(FormAction action) throws Exception;

    public LoginParams getParams() {
        return params;
    }

    private ActionResult parseLoginResponse(SyncCallResult response) {
        final LoginSignupActionResult result = new LoginSignupActionResult(response);
        // Email and password are copied onto the result whether or not the login succeeds.
        result.setEmail(params.getEmail());
        result.setPassword(params.getPassword());
        BasicLoginResponseHandler loginResponseHandler =
                new BasicLoginResponseHandler(new BasicLoginResponseHandler.LoginResponseListener() {
                    @Override
                    public void onLogin(UserLoginInfo userLoginInfo) {
                        // Only an activated user becomes the application's current user, yet the
                        // result still reports success with the success message when the user is
                        // not activated.
                        if (userLoginInfo.isActivated()) {
                            SnappiiApplication.getInstance().setUserInfo(userLoginInfo);
                        }
                        result.setResult(params.getSuccessMessage());
                        result.setSuccess(true);
                    }

                    @Override
                    public void onError() {
                        // On error only the success flag is set here; no message is put on the
                        // result.
                        result.setSuccess(false);
                    }
                });
        loginResponseHandler.handleSyncLogin(response);

        return result;
    }


    protected String getTextValue(Control control, SFormValue formValue) {
        String controlId = control.getControlId();
        SValue value = formValue.getValueByControlId(controlId);
        // Returns null when the form value holds nothing for that control id.
        return value == null ? null : value.getTextValue();
    }

    UniversalForm getFormControl() {
        return formControl;
    }

    SubmitInfo getSubmitInfo() {
        return submitInfo;
    }

    /**
     * Holds the credentials and the text for a successful result; makeParams fills it.
     */
    protected static class LoginParams {
        private String email;
        private String password;
        private String successMessage;

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getSuccessMessage() {
            return successMessage;
        }

        public void setSuccessMessage(String successMessage) {
            this.successMessage = successMessage;
        }
    }
}
