/*
 * Builds the compressed getUserCards request from app and user ids given to the builder's
 * constructor and an optional live-mode flag. build also adds the device type and id that Utils
 * returns when it runs.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class GetUserCardsCommand extends BaseApiRequest {
    private Map<String, Object> params = new HashMap<>();

    @Override
    public Class getResponseType() {
        return null;
    }

    @Override
    public String getCommand() {
        return "getUserCards";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    public static class GetUserCardsCommandBuilder extends CommandBuilder<GetUserCardsCommand> {

        private String appDbId;
        private String userId;
        /**
         * Stays false unless setUseLiveMode(true) is called, and is always sent as a boxed
         * Boolean.
         */
        private boolean useLiveMode;

        /**
         * Both ids are stored as Strings without checks.
         */
        public GetUserCardsCommandBuilder(String appDbId, String userId) {
            this.appDbId = appDbId;
            this.userId = userId;
        }

        @Override
        protected String getAppState() {
            return null;
        }

        public GetUserCardsCommandBuilder setUseLiveMode(boolean useLiveMode) {
            this.useLiveMode = useLiveMode;
            return this;
        }

        @Override
        public GetUserCardsCommand build() {
            GetUserCardsCommand cmd = super.build();
            Map<String, Object> params = cmd.getParams();

            // These five keys are put without null checks, after the shared parameters from
            // super.build.
            params.put("appDbId", appDbId);
            params.put("userId", userId);
            params.put("deviceType", Utils.getDeviceType());
            params.put("deviceId", Utils.getDeviceId());
            params.put("useLiveMode", useLiveMode);

            return cmd;
        }

        @Override
        protected GetUserCardsCommand createNewCommand() {
            GetUserCardsCommand command = new GetUserCardsCommand();
            // Compression set here is what makes super.build add useCompression=true.
            command.setCompressed(true);
            return command;
        }
    }
}
