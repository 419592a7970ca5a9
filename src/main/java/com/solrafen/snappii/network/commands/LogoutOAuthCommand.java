/*
 * Builds the compressed logoutOAuth request from a user id, a device id and optional consumer and
 * datasource ids. build always requires the user and device ids and adds the two optional ones
 * only when present.
 */
package com.solrafen.snappii.network.commands;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LogoutOAuthCommand extends BaseApiRequest implements ILogoutCommand {
    private Map<String, Object> params = new HashMap<>();

    @Override
    public Class getResponseType() {
        return null;
    }

    @Override
    public String getCommand() {
        return "logoutOAuth";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    public static class Builder<T extends Builder> extends CommandBuilder<LogoutOAuthCommand> {
        /**
         * Stays null until setDatasourceId is called, which is how build knows to leave it out.
         */
        private Integer datasourceId;
        private String deviceId;
        private String consumerId;
        private Integer userId;

        @Override
        protected String getAppState() {
            return null;
        }

        public Builder setUserId(Integer userId) {
            this.userId = userId;
            return this;
        }

        public Builder setConsumerId(String consumerId) {
            this.consumerId = consumerId;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        @Override
        public LogoutOAuthCommand build() {
            LogoutOAuthCommand cmd = super.build();
            Map<String, Object> params = cmd.getParams();

            // A null userId throws NullPointerException before any optional key is added.
            addNotNullParam("userId", userId, params);
            // StringUtils.isNotBlank treats null, "" and whitespace-only text as blank, so any of
            // these skips the consumer id.
            if (StringUtils.isNotBlank(consumerId)) {
                addNotNullParam("consumerId", consumerId, params);
            }
            if (datasourceId != null) {
                addNotNullParam("datasourceId", datasourceId, params);
            }
            // deviceId is checked last, so a missing one fails only after the earlier keys are
            // already in the map of a command that is never returned.
            addNotNullParam("deviceId", deviceId, params);
            return cmd;
        }

        @Override
        protected LogoutOAuthCommand createNewCommand() {
            LogoutOAuthCommand command = new LogoutOAuthCommand();
            command.setCompressed(true);
            return command;
        }

        /**
         * The int argument is boxed, so once this is called the datasource id is non-null and
         * build always sends it.
         */
        public Builder setDatasourceId(int id) {
            this.datasourceId = id;
            return this;
        }
    }
}
