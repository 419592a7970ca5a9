/*
 * Handles the login variant of the login/signup task. makeParams pulls the email and password out
 * of the form's login inputs. sentToServer sends them either as a custom-mode login, with consumer
 * id, operation name and app database id, or as a standard login keyed by app id. Both paths add
 * the device id and run synchronously through the requestor.
 */
package com.solrafen.snappii.submit.tasks;

import android.util.Log;

import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.LoginControl;
import com.solrafen.snappii.config.controls.LoginSignUpInput;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.network.SyncCallResult;
import com.solrafen.snappii.network.commands.CustomUserLoginCommand;
import com.solrafen.snappii.network.commands.UserLoginCommand;
import com.solrafen.snappii.submit.model.SubmitInfo;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

public class SendToLoginTask extends SendToLoginSignupTask {

    public SendToLoginTask(FormAction action, SFormValue formValue, UniversalForm formControl,
                           SubmitInfo submitInfo) {
        super(action, formValue, formControl, submitInfo);
    }

    @Override
    public SyncCallResult sentToServer(FormAction action) throws Exception {
        // This is non-null here because the base class always calls makeParams before this method.
        LoginParams params = getParams();
        Log.d(TAG, "Send to login: " + params.toString());
        String deviceId = Utils.getDeviceId();

        UniversalForm formControl = getFormControl();
        SyncCallResult response;
        // The custom path is taken only when the form is a LoginControl whose login mode is
        // exactly "Custom". Any other form, including a LoginControl in another mode, uses the
        // standard login.
        if (formControl instanceof LoginControl &&
                "Custom".equals(((LoginControl) formControl).getLoginMode())) {
            LoginControl loginControl = (LoginControl) formControl;
            String consumerId = loginControl.getConsumerId();
            String operation = loginControl.getOperationName();
            Integer appDbId = getSubmitInfo().getAppDbId();
            // appDbId is unboxed through toString, so a SubmitInfo without an app database id
            // throws here. The base class catches that and reports "Internal error".
            CustomUserLoginCommand loginCommand = new CustomUserLoginCommand.Builder(params.getEmail(), params.getPassword())
                    .setAppDbId(appDbId.toString())
                    .setDeviceId(deviceId)
                    .setOperation(operation)
                    .setConsumerId(consumerId)
                    .build();
            response = getRequestor().doCustomUserLogin(loginCommand, null);
        } else {
            String appId = getSubmitInfo().getAppId();
            UserLoginCommand loginCommand = new UserLoginCommand.Builder(appId)
                    .setDeviceId(deviceId)
                    .setEmail(params.getEmail())
                    .setPassword(params.getPassword())
                    .build();
            response = getRequestor().doUserLogin(loginCommand, null);
        }
        return response;
    }

    @Override
    public LoginParams makeParams(SFormValue formValue) {

        LoginParams params = new LoginParams();
        UniversalForm formControl = getFormControl();
        // When the form has no pages, the returned params carry no email, no password and no
        // success message.
        if (formControl.getPages() != null) {
            for (SnappiiPage page : formControl.getPages()) {
                for (Control control : page.getControls()) {
                    if (control instanceof LoginSignUpInput) {
                        LoginSignUpInput loginInput = (LoginSignUpInput) control;
                        // Inputs are matched by their login field name. If several inputs share a
                        // field, the last one met across pages wins, and a control without a value
                        // leaves that field null.
                        if ("email".equals(loginInput.getLoginField())) {
                            String textValue = getTextValue(control, formValue);
                            params.setEmail(textValue);
                        } else if ("password".equals(loginInput.getLoginField())) {
                            String textValue = getTextValue(control, formValue);
                            params.setPassword(textValue);
                        }
                    }
                }
            }
            // The message comes from the localized string "loginSuccessMessage", with the English
            // sentence passed as the default.
            params.setSuccessMessage(
                    Utils.getLocalString("loginSuccessMessage", "Your login is successful."));

        }
        return params;
    }
}
