/*
 * Builds the compressed token request named by getCommand. It takes an app id and a device id
 * through the builder's constructor, and build adds both after the shared parameters.
 */
package com.solrafen.snappii.network.commands;

import java.util.HashMap;
import java.util.Map;

public class GetAmazonTokenCommand extends BaseApiRequest {
    private Map<String, Object> params = new HashMap<>();

    @Override
    public Class getResponseType() {
        return null;
    }

    @Override
    public String getCommand() {
        return "getAmazonToken";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    public static class Builder extends CommandBuilder<GetAmazonTokenCommand> {
        private String appDbId;
        private String deviceId;

        /**
         * Neither argument is checked, so a null value is sent as null under its key.
         */
        public Builder(String appDbId, String deviceId) {
            this.appDbId = appDbId;
            this.deviceId = deviceId;
        }

        @Override
        protected String getAppState() {
            return null;
        }

        @Override
        public GetAmazonTokenCommand build() {
            GetAmazonTokenCommand cmd = super.build();
            Map<String, Object> params = cmd.getParams();

            // The app id goes under the key appDbId, and both values are the Strings given to the
            // constructor.
            params.put("appDbId", appDbId);
            params.put("deviceId", deviceId);
            return cmd;
        }

        @Override
        protected GetAmazonTokenCommand createNewCommand() {
            GetAmazonTokenCommand command = new GetAmazonTokenCommand();
            // Marking the command compressed before super.build runs makes the base add
            // useCompression=true.
            command.setCompressed(true);
            return command;
        }
    }
}
