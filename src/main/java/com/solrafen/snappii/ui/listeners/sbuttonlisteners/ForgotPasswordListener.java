/*
 * Handles a forgot-password tap. It hides the soft keyboard, checks connectivity, finds the e-mail
 * address and sends a forgot-password request for the current app id through the requestor. The
 * address comes from a plain text field with the first constructor. With the second constructor it
 * comes from the form value, by looking up the form's login input bound to the email field. The
 * outcome reaches the user only through toasts or a no-connection dialog, and nothing is returned
 * to the caller.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.LoginSignUpInput;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.commands.ForgotPasswordCommand;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

public class ForgotPasswordListener implements View.OnClickListener, Executor {

    public static final String TAG = ForgotPasswordListener.class.getSimpleName();

    private TextView emailInput;
    private SFormValue formValue;
    private View view;
    /**
     * Holds the address from the latest click; a connected click reassigns it only when a form
     * value or a text field is set.
     */
    private String email;
    private NewSnappiiRequestor requestor;

    public ForgotPasswordListener(TextView emailInput, NewSnappiiRequestor requestor) {
        this.emailInput = emailInput;
        this.requestor = requestor;
    }

    public ForgotPasswordListener(SView view, SFormValue formValue, NewSnappiiRequestor requestor) {
        this.formValue = formValue;
        this.requestor = requestor;
        // Stored so execute() can replay onClick with this view; only this constructor sets it.
        this.view = (View) view;
    }

    @Override
    public void onClick(View v) {
        final Context context = v.getContext();
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before any branch, so it is dismissed even when no request is
        // sent.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        // Without a connection only a dialog is shown, and no request is made; its single button
        // just cancels the dialog.
        if (!Utils.isConnected()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            builder.setMessage(Utils.getLocalString("noInternetConnection", "No internet connection"))
                    .setCancelable(false)
                    .setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        } else {
            // The form value takes precedence over the text field when both are set.
            if (formValue != null) {
                email = getEmail();
            } else if (emailInput != null) {
                email = emailInput.getText().toString();
            }
            // Blank covers null, empty and whitespace-only input, so a missing form entry or an
            // empty field shows a prompt instead of sending.
            if (StringUtils.isBlank(email)) {
                Toast.makeText(context, Utils.getLocalString("emailAddressForPasswordMessage"), Toast.LENGTH_LONG).show();
            } else {
                try {
                    String appId = SnappiiApplication.getConfig().getAppId();
                    ForgotPasswordCommand forgotPasswordCommand = new ForgotPasswordCommand.Builder()
                            .setAppId(appId)
                            .setEmail(email)
                            .build();
                    requestor.getForgotPassword(forgotPasswordCommand, new BaseAsyncHandler<String>() {
                        @Override
                        public void onSuccess(String result) {
                            // Only a response containing the text Success produces a confirmation;
                            // any other response body gives no feedback.
                            if (result.contains("Success")) {
                                Toast.makeText(context, Utils.getLocalString("emailButtonTappedMessage", "Email with password was send on your email."), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onError(Exception exception) {
                            // Only API errors are shown, with their own message; any other
                            // exception type produces no feedback.
                            if (exception instanceof SnappiiApiException) {
                                Toast.makeText(context, exception.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Failures while building or starting the request are only logged.
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public void execute() {
        // Reuses the click path with the view stored by the second constructor.
        onClick(view);
    }

    /**
     * Walks every page of the form control from config and, for each LoginSignUpInput whose login
     * field is email, reads that control's value from the form value. The loop does not stop at
     * the first match, so the last matching input decides the result, and a match without a value
     * resets it to null. Returns null when config, the control or its pages are missing.
     */
    private String getEmail() {
        String email = null;
        String formControlId = formValue.getControlId();
        Config config = SnappiiApplication.getConfig();
        if (config != null) {
            Control control = config.getControlById(formControlId);
            if (control != null && control.getPages() != null) {
                for (SnappiiPage page : control.getPages()) {
                    for (Control button : page.getControls()) {
                        if (button instanceof LoginSignUpInput && "email".equals(((LoginSignUpInput) button).getLoginField())) {
                            String controlId = button.getControlId();
                            SValue value = formValue.getValueByControlId(controlId);
                            if (value != null) {
                                email = value.getTextValue();
                            } else {
                                email = null;
                            }
                        }
                    }
                }
            }
        }
        return email;
    }

}
