/*
 * Builds the login dialog's views in code. On the button it checks the fields, disables the button
 * and sends a login command through its own requestor. LoginResponseHandler gets the answer: on
 * success the listener receives the user info and the dialog closes, and on error the button is
 * enabled again so the user can retry. The requestor lives from onCreate to onDestroy, and the
 * forgot-password link shares it together with the e-mail field.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.commands.UserLoginCommand;
import com.solrafen.snappii.ui.BasicLoginResponseHandler;
import com.solrafen.snappii.ui.LoginResponseHandler;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.ForgotPasswordListener;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * The login dialog of the action-bar menu: e-mail, password, "forgot password". A successful
 * login of an activated account makes the user the app's user and tells the listener.
 */
public class LoginFragment extends DialogFragment {
    private LoginListener loginListener;
    /**
     * Created in onCreate, which runs before onCreateView, so the link and login always find it
     * set; released in onDestroy.
     */
    private NewSnappiiRequestor requestor;

    public void setLoginListener(LoginListener loginListener) {
        this.loginListener = loginListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestor = new NewSnappiiRequestor();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(Utils.getLocalString("loginButton", "Login"));
        // 16 dp converted to pixels, so a density of 2.0 gives 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        final EditText email = new EditText(getActivity());
        email.setHint(Utils.getLocalString("emailAddressPlaceholder", "E-mail"));
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(email);

        final EditText password = new EditText(getActivity());
        password.setHint(Utils.getLocalString("passwordPlaceholder", "Password"));
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(password);

        final Button login = new Button(getActivity());
        login.setText(Utils.getLocalString("loginButton", "Login"));
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(v.getContext(), v);
                // Only the e-mail is trimmed. The password is sent exactly as typed, so leading or
                // trailing spaces are part of it.
                String emailText = email.getText().toString().trim();
                String passwordText = password.getText().toString();
                // A blank e-mail or an empty password stops here with a toast, and the button
                // stays enabled.
                if (StringUtils.isBlank(emailText) || passwordText.isEmpty()) {
                    Toast.makeText(getActivity(), Utils.getLocalString("loginFieldsHeader",
                            "Please enter your e-mail and password."), Toast.LENGTH_LONG).show();
                    return;
                }
                // Disabled before sending so repeated taps cannot start a second login while one
                // is pending; onError enables it again.
                login.setEnabled(false);
                login(emailText, passwordText, login);
            }
        });
        layout.addView(login);

        TextView forgotPassword = new TextView(getActivity());
        forgotPassword.setText(Utils.getLocalString("forgotPasswordButton", "Forgot password?"));
        forgotPassword.setPadding(0, padding, 0, 0);
        // The listener is handed the e-mail field itself rather than its current text, plus the
        // same requestor as the login.
        forgotPassword.setOnClickListener(new ForgotPasswordListener(email, requestor));
        layout.addView(forgotPassword);
        return layout;
    }

    private void login(String email, String password, final Button login) {
        // The command carries the app id and this device's id along with the credentials.
        UserLoginCommand command = new UserLoginCommand.Builder(SnappiiApplication.getConfig().getAppId())
                .setDeviceId(Utils.getDeviceId())
                .setEmail(email)
                .setPassword(password)
                .build();
        // The handler is given the e-mail and password as well as this listener. Its async handler
        // is what the requestor calls back with the server's answer.
        LoginResponseHandler handler = new LoginResponseHandler(getActivity(), email, password,
                new BasicLoginResponseHandler.LoginResponseListener() {
                    @Override
                    public void onLogin(UserLoginInfo userLoginInfo) {
                        // The listener is optional; without one the login still completes and the
                        // dialog closes.
                        if (loginListener != null) {
                            loginListener.onLogin(userLoginInfo);
                        }
                        // Lets the dialog close even when the answer arrives after the activity
                        // has saved its state, where a plain dismiss would throw.
                        dismissAllowingStateLoss();
                    }

                    @Override
                    public void onError() {
                        login.setEnabled(true);
                    }
                });
        requestor.doUserLogin(command, handler.getAsyncHandler());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the requestor made in onCreate; a recreated fragment builds a new one in its own
        // onCreate.
        requestor.destroy();
    }
}
