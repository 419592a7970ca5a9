/*
 * Shows a dialog form where the current user edits name, email and password. It fills the fields
 * from the application's user info and checks input with LoginUtils. Valid input is sent through
 * NewSnappiiRequestor with a LoginResponseHandler's async handler. On success the dialog closes,
 * shows a toast and passes the new login info to loginListener when one is set. While a request is
 * pending, the save button is disabled and the dialog cannot be cancelled; failed validation, an
 * error callback or an exception all unlock both again.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.BasicLoginResponseHandler;
import com.solrafen.snappii.ui.LoginResponseHandler;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;
import com.the_mobile_app_shop.load_one_app.R;

public class UpdateUserFragment extends DialogFragment {
	private static final String TAG = UpdateUserFragment.class.getName();

    /**
     * Told about a successful update only when it is non-null.
     */
    private LoginListener loginListener;
	
	Config config = null;
	
	EditText txtUserName, txtEmail;
	
	/**
	 * Created in onCreate and released in onDestroy.
	 */
	private NewSnappiiRequestor requestor;
	
	Button btnSave = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestor = new NewSnappiiRequestor();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        final View mainView = inflater.inflate(R.layout.update_user, container,false);
        // Window features must be requested before content is added, so the title is removed here,
        // before the dialog shows its view.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Any setup failure is logged, and the partly set-up view is still returned.
        try {
	        config =  SnappiiApplication.getConfig();
	       
	        
	        btnSave = (Button)mainView.findViewById(R.id.btn_save);
	        btnSave.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(final View v) {
                    Utils.hideKeyboard(v.getContext(), v);

                    // Locks the form so a second tap or a cancel cannot happen while the request
                    // runs; every failure path below unlocks it again.
                    v.setEnabled(false);
                    UpdateUserFragment.this.setCancelable(false);

					TextView txtNewPass = (TextView) mainView.findViewById(R.id.txt_signup_password);
		            String strNewPass = txtNewPass.getText().toString();
		            
		            TextView txtVerPass = (TextView) mainView.findViewById(R.id.txt_signup_verify_password);
		            String strVerPass = txtVerPass.getText().toString();
		            
		            TextView txtOldPass = (TextView) mainView.findViewById(R.id.txt_current_password);
		            String strOldPass = txtOldPass.getText().toString();
		            
		            TextView txtEmail = (TextView) mainView.findViewById(R.id.txt_signup_email);
		            String strEmail = txtEmail.getText().toString();
		            
		            TextView txtUserName = (TextView) mainView.findViewById(R.id.txt_signup_username);
		            String strUserName = txtUserName.getText().toString();

                    // An empty string means the input passed; otherwise the message is shown and
                    // the form unlocked.
                    String errorMessage = LoginUtils.validateUserCredentials(strEmail, strUserName, strNewPass, strVerPass);
                    if (!errorMessage.isEmpty()) {
                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                        v.setEnabled(true);
                        UpdateUserFragment.this.setCancelable(true);
                        return;
                    }

                    // The handler receives the new email and new password; on success it dismisses
                    // first and then shows the toast.
                    LoginResponseHandler loginResponseHandler = new LoginResponseHandler(getActivity(), strEmail, strNewPass, new BasicLoginResponseHandler.LoginResponseListener() {
                        @Override
                        public void onLogin(UserLoginInfo loginInfo) {
                            dismiss();

                            Toast.makeText(getActivity(), Utils.getLocalString("updateLoginSuccessMessage", "Your profile was updated successfully."), Toast.LENGTH_LONG).show();
                            if (loginListener != null) {
                                loginListener.onLogin(loginInfo);
                            }
                        }

                        @Override
                        public void onError() {
                            v.setEnabled(true);
                            UpdateUserFragment.this.setCancelable(true);
                        }
                    });

				    try {
				        // Sends the current user's id along with the new email, name and new
				        // password and the current password.
				        requestor.getUpdateUser(SnappiiApplication.getInstance().getUserInfo().getId(),
                                strEmail, strUserName, strNewPass, strOldPass, loginResponseHandler.getAsyncHandler());
				    } catch (Exception e) {
					    Log.e(TAG, e.getMessage(), e);
					    v.setEnabled(true);
					    UpdateUserFragment.this.setCancelable(true);
				    }     
				}
			});
	        
	        // These fields are set after the listener; the listener finds its views fresh from
	        // mainView, so it does not depend on them.
	        txtUserName = (EditText)mainView.findViewById(R.id.txt_signup_username);
	        txtUserName.setText(SnappiiApplication.getInstance().getUserInfo().getName());
	        
	        txtEmail = (EditText)mainView.findViewById(R.id.txt_signup_email);
	        txtEmail.setText(SnappiiApplication.getInstance().getUserInfo().getEmail());

	        
	        localize(mainView);
        } catch (Exception exc) {
        	 Log.e(TAG, "On update user form", exc);
        }

        return mainView;
    }
    
    
    /**
     * Sets the field labels from localized strings; btnSave must already be assigned, which
     * onCreateView does first.
     */
    private void localize(View mainView){
    	
    	TextView txt = (TextView)mainView.findViewById(R.id.textView1);
    	txt.setText(Utils.getLocalString("userNamePlaceholder"));
    	
    	txt = (TextView)mainView.findViewById(R.id.textView2);
    	txt.setText(Utils.getLocalString("emailAddressPlaceholder"));
    	
    	txt = (TextView)mainView.findViewById(R.id.textView3);
    	txt.setText(Utils.getLocalString("newPasswordPlaceholder"));
    	
    	txt = (TextView)mainView.findViewById(R.id.textView5);
    	txt.setText(Utils.getLocalString("newPasswordVerifyPlaceholder"));
    	
    	txt = (TextView)mainView.findViewById(R.id.textView4);
    	txt.setText(Utils.getLocalString("oldpasswordPlaceholder"));
    	
    	btnSave.setText(Utils.getLocalString("saveButton"));
    	

    	
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the requestor created in onCreate.
        requestor.destroy();
    }
}
