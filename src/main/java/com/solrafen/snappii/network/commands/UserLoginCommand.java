/*
 * Builds the login request for an app's own users. createNewCommand marks each new command
 * encrypted and compressed. build then adds appId, email, password and deviceId to its map.
 * getResponseType returns null, so no reply class is attached to this command.
 */
package com.solrafen.snappii.network.commands;

import java.util.HashMap;
import java.util.Map;

/** Request for "login" with the app's own users; encrypted, as it carries the password. */
public class UserLoginCommand extends BaseApiRequest {
    /**
     * Returned as is by getParams; only build writes to it.
     */
    private final Map<String, Object> params = new HashMap<>();

    private UserLoginCommand() {
    }

    @Override
    public Class getResponseType() {
        return null;
    }

    @Override
    public String getCommand() {
        return "login";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    public static class Builder extends CommandBuilder<UserLoginCommand> {
        private final String appId;
        private String deviceId;
        private String email;
        private String password;

        public Builder(String appId) {
            this.appId = appId;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        /**
         * A login carries no app state.
         */
        @Override
        protected String getAppState() {
            return null;
        }

        @Override
        public UserLoginCommand build() {
            UserLoginCommand cmd = super.build();
            Map<String, Object> params = cmd.getParams();
            addNotNullParam("appId", appId, params);
            addNotNullParam("email", email, params);
            addNotNullParam("password", password, params);
            // deviceId is put even when null, so its key is always present; the other three go
            // through addNotNullParam.
            params.put("deviceId", deviceId);
            return cmd;
        }

        @Override
        protected UserLoginCommand createNewCommand() {
            UserLoginCommand command = new UserLoginCommand();
            // The flags are set at creation, before build adds the password, so they hold on every
            // command this builder makes.
            command.setEncrypted(true);
            command.setCompressed(true);
            return command;
        }
    }
}
