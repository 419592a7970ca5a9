/*
 * Builds the compressed customLogin request. The login and password given to the builder are
 * packed into a JSON object, whose text is sent as the setClause parameter next to the operation,
 * consumer, app and device ids.
 */
package com.solrafen.snappii.network.commands;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CustomUserLoginCommand extends BaseApiRequest {
    private Map<String, Object> params = new HashMap<>();

    @Override
    public Class getResponseType() {
        return null;
    }

    @Override
    public String getApiEndpoint() {
        return null;
    }

    @Override
    public String getCommand() {
        return "customLogin";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    public static class Builder extends CommandBuilder<CustomUserLoginCommand> {

        private String operation;
        private String appDbId;
        private String deviceId;
        private String consumerId;
        /**
         * Holds the credential fields keyed login and password; build serializes this whole map.
         */
        private Map<String, String> fieldMap = new HashMap<>();


        /**
         * Both credentials go only into fieldMap, never directly into params.
         */
        public Builder(String login, String password) {
            fieldMap.put("login", login);
            fieldMap.put("password", password);
        }

        @Override
        protected String getAppState() {
            return null;
        }

        public Builder setAppDbId(String appDbId) {
            this.appDbId = appDbId;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setOperation(String operation) {
            this.operation = operation;
            return this;
        }


        public Builder setConsumerId(String consumerId) {
            this.consumerId = consumerId;
            return this;
        }

        @Override
        public CustomUserLoginCommand build() {
            // The JSON is built from fieldMap when build runs, so it carries the login and
            // password passed to the constructor.
            JSONObject jsonObject = new JSONObject(fieldMap);
            CustomUserLoginCommand cmd = super.build();
            Map<String, Object> params = cmd.getParams();
            // These four values are put without null checks, so an unset setter leaves a null
            // value under its key in the HashMap.
            params.put("operation", operation);
            params.put("consumerId", consumerId);
            params.put("appDbId", appDbId);
            params.put("deviceId", deviceId);
            params.put("setClause", jsonObject.toString());
            return cmd;
        }

        @Override
        protected CustomUserLoginCommand createNewCommand() {
            CustomUserLoginCommand command = new CustomUserLoginCommand();
            // Compression is set before super.build reads isCompressed, so the base adds
            // useCompression=true to the parameters.
            command.setCompressed(true);
            return command;
        }
    }

}
