/*
 * Logs the user out when the logout button runs, asking for confirmation first if the button
 * requires it; the logout itself uses the button's mode and consumer id.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solrafen.snappii.config.controls.LogoutButton;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;

public class LogoutClickListener implements Executor {

    private final LogoutButton logoutButton;
    private final Context context;

    public LogoutClickListener(LogoutButton logoutButton, Context context) {
        this.logoutButton = logoutButton;
        this.context = context;
    }

    @Override
    public void execute() {
        // Without confirmation the logout happens at once; otherwise only the OK button of a
        // non-cancelable dialog triggers it.
        if (!logoutButton.isNeedConfirmation()) {
            logout();
        } else {
            new AlertDialog.Builder(context)
                    .setMessage(Utils.getLocalString("logoutConfirmationMessage", "Are you sure you want to logout?"))
                    .setCancelable(false)
                    .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel only closes the dialog and does not log out.
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(Utils.getLocalString("okButton", "okButton"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Logout runs before the dialog is dismissed.
                            logout();
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        }
    }

    private void logout() {
        // The parameters copy the button's configured mode and consumer id and are handed to
        // LoginUtils.logout.
        LoginUtils.LogoutParams logoutParams = new LoginUtils.LogoutParams();
        logoutParams.mode = logoutButton.getMode();
        logoutParams.consumerId = logoutButton.getConsumerId();
        LoginUtils.logout(logoutParams);
    }
}
