/*
 * Puts BasicLoginResponseHandler's parsing into an AsyncHandler. A reply that parses to an
 * activated user is logged in through LoginUtils before the listener's onLogin is called. A reply
 * that can't be parsed, an account not yet activated, or a request error shows a long toast and
 * then calls onError.
 */
package com.solrafen.snappii.ui;

import android.app.Activity;
import android.widget.Toast;

import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;

/**
 * The asynchronous form of BasicLoginResponseHandler for a screen (the requestor answers on the
 * main thread): an activated user it gets becomes the app's user; an error is shown as a toast.
 */
public class LoginResponseHandler extends BasicLoginResponseHandler {
    private final Activity activity;

    public LoginResponseHandler(Activity activity, String email, String password, LoginResponseListener listener) {
        super(listener);
        this.activity = activity;
    }

    public AsyncHandler<String> getAsyncHandler() {
        // Each call makes a new handler, and all of them share this object's activity and
        // listener.
        return new AsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                UserLoginInfo user = parseUser(result);
                if (user == null) {
                    showError(null);
                } else if (!user.isActivated()) {
                    showError(new Exception(Utils.getLocalString("accountNotActivatedMessage",
                            "Your account is not activated yet.")));
                } else {
                    // loginUser runs before the listener is told, so onLogin comes after the app's
                    // login step.
                    LoginUtils.loginUser(user, null);
                    listener.onLogin(user);
                }
            }

            @Override
            public void onError(Exception e) {
                showError(e);
            }
        };
    }

    private void showError(Exception e) {
        // A null exception, or one without a message, falls back to the localized generic error
        // text.
        String message = e != null && e.getMessage() != null ? e.getMessage()
                : Utils.getLocalString("error_app_internal", "Error.");
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        listener.onError();
    }
}
