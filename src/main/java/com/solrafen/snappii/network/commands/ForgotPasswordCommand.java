/*
 * Builds the forgotPassword request from an app id and an email. Both are required: build throws
 * NullPointerException naming the first one left unset.
 */
package com.solrafen.snappii.network.commands;

import java.util.HashMap;
import java.util.Map;

public class ForgotPasswordCommand extends BaseApiRequest {
    private Map<String, Object> params = new HashMap<>();

    @Override
    public Class getResponseType() {
        return null;
    }

    @Override
    public String getCommand() {
        return "forgotPassword";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    public static class Builder extends CommandBuilder<ForgotPasswordCommand> {

        /**
         * Both fields start null and must be set through their setters before build.
         */
        private String appId;
        private String email;

        @Override
        protected String getAppState() {
            return null;
        }

        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        @Override
        public ForgotPasswordCommand build() {
            ForgotPasswordCommand cmd = super.build();
            Map<String, Object> params = cmd.getParams();

            // appId is checked before email, so when both are missing the error names appId, and
            // the exception escapes before cmd is returned.
            addNotNullParam("appId", appId, params);
            addNotNullParam("email", email, params);
            return cmd;
        }

        @Override
        protected ForgotPasswordCommand createNewCommand() {
            // No compression is set, so the base does not add useCompression.
            return new ForgotPasswordCommand();
        }
    }

}
