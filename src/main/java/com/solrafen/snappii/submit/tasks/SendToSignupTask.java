/*
 * Registers a new user from a sign-up form. makeParams walks every control on every page of the
 * form. It copies the text of each LoginSignUpInput into the SignUpParams field chosen by that
 * control's login field key. sentToServer later reads those params back through getParams and
 * passes them, with the app id from the SubmitInfo, to the requestor's signupUser call. getParams
 * narrows the base params to SignUpParams so the sign-up-only fields can be read.
 */
package com.solrafen.snappii.submit.tasks;

import android.util.Log;

import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.LoginSignUpInput;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.network.SyncCallResult;
import com.solrafen.snappii.submit.model.SubmitInfo;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.util.List;

public class SendToSignupTask extends SendToLoginSignupTask {
    public SendToSignupTask(FormAction action, SFormValue formValue, UniversalForm formControl, SubmitInfo submitInfo) {
        super(action, formValue, formControl, submitInfo);
    }

    @Override
    public SyncCallResult sentToServer(FormAction action) throws Exception {
        SignUpParams params = getParams();
        // SignUpParams does not override toString here, so what this line logs depends on
        // LoginParams.
        Log.d(TAG, "Send to sign up: " + params.toString());
        String appId = getSubmitInfo().getAppId();
        SyncCallResult callResult = getRequestor().signupUser(params.getEmail(), params.getPassword(), params.getUserName(),
                params.getCompanyId(), params.getCompany(), params.getCompanySize(),
                params.getPhoneNumber(), params.getJobTitle(), params.getMemberId(),
                params.getCustom(),
                appId, null);
        return callResult;
    }

    @Override
    public LoginParams makeParams(SFormValue form) {
        SignUpParams params = new SignUpParams();
        UniversalForm universalForm = getFormControl();
        List<SnappiiPage> pages = universalForm.getPages();
        if (pages != null) {
            for (SnappiiPage page : pages) {
                List<Control> controls = page.getControls();
                // Controls that are not LoginSignUpInput are skipped. Pages and controls are
                // walked in list order, so when two controls share a login field key the one met
                // last wins: two "email" inputs on pages 1 and 2 leave page 2's text.
                for (Control control : controls) {
                    if (control instanceof LoginSignUpInput) {
                        LoginSignUpInput input = (LoginSignUpInput) control;
                        String loginField = input.getLoginField();
                        // The null check is needed because a switch on a null String throws
                        // NullPointerException.
                        if (loginField != null) {
                            // Keys are matched exactly and case-sensitively; a key not listed here
                            // leaves params unchanged.
                            switch (loginField) {
                                case "email":
                                    String email = getTextValue(control, form);
                                    params.setEmail(email);
                                    break;
                                case "password":
                                    String password = getTextValue(control, form);
                                    params.setPassword(password);
                                    break;
                                case "confirmPassword":
                                    String confirmPassword = getTextValue(control, form);
                                    params.setConfirmPassword(confirmPassword);
                                    break;
                                case "company":
                                    String company = getTextValue(control, form);
                                    params.setCompany(company);
                                    break;
                                case "companySize":
                                    String companySize = getTextValue(control, form);
                                    params.setCompanySize(companySize);
                                    break;
                                case "custom":
                                    String custom = getTextValue(control, form);
                                    params.setCustom(custom);
                                    break;
                                case "jobTitle":
                                    String jobTitle = getTextValue(control, form);
                                    params.setJobTitle(jobTitle);
                                    break;
                                case "memberId":
                                    String memberId = getTextValue(control, form);
                                    params.setMemberId(memberId);
                                    break;
                                case "phoneNumber":
                                    String phoneNumber = getTextValue(control, form);
                                    params.setPhoneNumber(phoneNumber);
                                    break;
                                // The form key is "name" while the field is userName; signupUser
                                // receives it as its third argument.
                                case "name":
                                    String userName = getTextValue(control, form);
                                    params.setUserName(userName);
                                    break;
                                case "companyId":
                                    String companyId = getTextValue(control, form);
                                    params.setCompanyId(companyId);
                                    break;
                            }
                        }
                    }
                }
            }
            // Set only inside the pages check, so a form with no pages returns params with no
            // success message.
            params.setSuccessMessage(Utils.getLocalString("signupSuccessMessage", "You have successfully registered"));
        }
        return params;
    }

    @Override
    public SignUpParams getParams() {
        return (SignUpParams) super.getParams();
    }

    /**
     * Adds the sign-up fields to LoginParams; email, password and the success message are set
     * through inherited setters, which makeParams also uses.
     */
    private static class SignUpParams extends LoginParams {
        private String userName;
        private String company;
        private String companySize;
        private String phoneNumber;
        private String jobTitle;
        private String memberId;
        private String custom;
        private String companyId;
        private String confirmPassword;

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getCompany() {
            return company;
        }

        public void setCompany(String company) {
            this.company = company;
        }

        public String getCompanySize() {
            return companySize;
        }

        public void setCompanySize(String companySize) {
            this.companySize = companySize;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public String getJobTitle() {
            return jobTitle;
        }

        public void setJobTitle(String jobTitle) {
            this.jobTitle = jobTitle;
        }

        public String getMemberId() {
            return memberId;
        }

        public void setMemberId(String memberId) {
            this.memberId = memberId;
        }

        public String getCustom() {
            return custom;
        }

        public void setCustom(String custom) {
            this.custom = custom;
        }

        public String getCompanyId() {
            return companyId;
        }

        public void setCompanyId(String companyId) {
            this.companyId = companyId;
        }

        public void setConfirmPassword(String confirmPassword) {
            this.confirmPassword = confirmPassword;
        }
    }
}
