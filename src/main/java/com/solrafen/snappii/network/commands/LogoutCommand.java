/*
 * Builds the compressed logout request. The builder collects user, app and device ids and a
 * platform number through setters, and build requires each to be non-null before adding it.
 */
package com.solrafen.snappii.network.commands;

import java.util.HashMap;
import java.util.Map;

public class LogoutCommand extends BaseApiRequest implements ILogoutCommand {
    private Map<String, Object> params = new HashMap<>();

    @Override
    public Class getResponseType() {
        return null;
    }

    @Override
    public String getCommand() {
        return "logout";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    public static class Builder<T extends Builder> extends CommandBuilder<LogoutCommand> {
        private String userId;
        private String appId;
        private String deviceId;
        /**
         * An int defaulting to 0. Its value replaces the platform 2 written by super.build,
         * because the same key is put again afterwards; without setPlatform the request carries
         * platform 0.
         */
        private int platform;

        @Override
        protected String getAppState() {
            return null;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setDeviceId(String deviceId){
            this.deviceId = deviceId;
            return this;
        }

        public Builder setPlatform(int platform) {
            this.platform = platform;
            return this;
        }

        @Override
        public LogoutCommand build() {
            LogoutCommand cmd = super.build();
            Map<String, Object> params = cmd.getParams();

            // userId, appId and deviceId are checked in this order, and each throws
            // NullPointerException naming its key when unset.
            addNotNullParam("userId", userId, params);
            addNotNullParam("appId", appId, params);
            addNotNullParam("deviceId", deviceId, params);
            // The int is boxed before the check, so this call never throws.
            addNotNullParam("platform", platform, params);
            return cmd;
        }

        @Override
        protected LogoutCommand createNewCommand() {
            LogoutCommand command = new LogoutCommand();
            command.setCompressed(true);
            return command;
        }
    }
}
