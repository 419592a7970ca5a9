package com.solrafen.snappii.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.util.Patterns;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.interfaces.LogoutListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.commands.ApiRequest;
import com.solrafen.snappii.network.commands.LogoutCommand;
import com.solrafen.snappii.network.commands.LogoutOAuthCommand;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * Signing the user in and out of the app, and checking the fields of a profile form.
 */
public class LoginUtils {
    private static final String TAG = LoginUtils.class.getSimpleName();
    private static final String OAUTH_MODE = "oauth";

    public static class LogoutParams {
        /** "oauth" ends the user's session with an OAuth consumer; anything else is a plain logout. */
        public String mode;
        public String consumerId;
    }

    /**
     * Makes the user the app's current user and tells the listener (may be null) and the bus.
     */
    public static void loginUser(UserLoginInfo user, LoginListener listener) {
        SnappiiApplication.getInstance().setUserInfo(user);
        EventBus.getDefault().post(new BusMessages.UserInfoChanged(user));
        if (listener != null) {
            listener.onLogin(user);
        }
    }

    /**
     * Tells the server (in the background; a failure is only logged) and forgets the user locally.
     * The OAuth disconnect is for this device, so it is sent also while no member is signed in.
     */
    public static void logout(LogoutParams params) {
        UserLoginInfo signedIn = SnappiiApplication.getInstance().getUserInfo();
        final UserLoginInfo user = signedIn == null ? UserLoginInfo.EMPTY_USER : signedIn;
        boolean signedOut = user.equals(UserLoginInfo.EMPTY_USER);
        if (signedOut && (params == null || !OAUTH_MODE.equalsIgnoreCase(params.mode))) {
            return;
        }
        final ApiRequest command = createLogoutCommand(params, user);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    NewSnappiiRequestor.getSharedInstance().executeCommand(command);
                } catch (Exception e) {
                    Log.e(TAG, "logout request failed", e);
                }
            }
        }).start();
        if (signedOut) {
            return;
        }
        SnappiiApplication.getInstance().setUserInfo(UserLoginInfo.EMPTY_USER);
        EventBus.getDefault().post(new BusMessages.UserInfoChanged(UserLoginInfo.EMPTY_USER));
        EventBus.getDefault().postSticky(new BusMessages.LogoutUser());
    }

    private static ApiRequest createLogoutCommand(LogoutParams params, UserLoginInfo user) {
        if (params != null && OAUTH_MODE.equalsIgnoreCase(params.mode)) {
            return new LogoutOAuthCommand.Builder()
                    .setUserId(user.getID())
                    .setConsumerId(params.consumerId)
                    .setDeviceId(Utils.getDeviceId())
                    .build();
        }
        return new LogoutCommand.Builder()
                .setUserId(String.valueOf(user.getID()))
                .setAppId(SnappiiApplication.getConfig().getAppId())
                .setDeviceId(Utils.getDeviceId())
                .setPlatform(2)
                .build();
    }

    /**
     * Asks "Are you sure?" and logs out on OK.
     */
    public static void logoutConfirmation(Activity activity, final LogoutListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage(Utils.getLocalString("logoutConfirmationMessage", "Are you sure you want to logout?"))
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout(new LogoutParams());
                        if (listener != null) {
                            listener.onLogout();
                        }
                    }
                })
                .show();
    }

    /**
     * Returns "" when the fields are acceptable, otherwise the message to show. An empty new
     * password keeps the old one.
     */
    public static String validateUserCredentials(String email, String userName, String password, String verifyPassword) {
        if (StringUtils.isBlank(userName)) {
            return Utils.getLocalString("userNameEmptyMessage", "Please enter your name.");
        }
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
            return Utils.getLocalString("emailIncorrectMessage", "Please enter a valid email address.");
        }
        if (!StringUtils.equals(password, verifyPassword)) {
            return Utils.getLocalString("passwordsDoNotMatchMessage", "Passwords do not match.");
        }
        return "";
    }
}
