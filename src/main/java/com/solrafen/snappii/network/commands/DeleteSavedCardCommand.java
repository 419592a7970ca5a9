/*
 * Builds the compressed deleteSavedCard request. App and user ids come through the constructor,
 * and a card id and live-mode flag through setters. build adds these along with a device type and
 * id read from Utils.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class DeleteSavedCardCommand extends BaseApiRequest {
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
        return "deleteSavedCard";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    public static class DeleteSavedCardCommandBuilder extends CommandBuilder<DeleteSavedCardCommand> {

        private String appDbId;
        private String userId;
        private String stripeCardId;
        /**
         * Defaults to false, so the request carries useLiveMode false unless setUseLiveMode(true)
         * is called.
         */
        private boolean useLiveMode;

        public DeleteSavedCardCommandBuilder(String appDbId, String userId) {
            this.appDbId = appDbId;
            this.userId = userId;
        }

        @Override
        protected String getAppState() {
            return null;
        }

        public DeleteSavedCardCommandBuilder setStripeCardId(String stripeCardId) {
            this.stripeCardId = stripeCardId;
            return this;
        }

        public DeleteSavedCardCommandBuilder setUseLiveMode(boolean useLiveMode) {
            this.useLiveMode = useLiveMode;
            return this;
        }

        @Override
        public DeleteSavedCardCommand build() {
            DeleteSavedCardCommand cmd = super.build();
            Map<String, Object> params = cmd.getParams();

            // None of these keys is checked for null; an unset card id is sent as a null value.
            params.put("appDbId", appDbId);
            params.put("userId", userId);
            // Device type and id are fetched from Utils each time build runs; the builder does not
            // store them.
            params.put("deviceType", Utils.getDeviceType());
            params.put("deviceId", Utils.getDeviceId());
            params.put("stripeCardId", stripeCardId);
            params.put("useLiveMode", useLiveMode);

            return cmd;
        }

        @Override
        protected DeleteSavedCardCommand createNewCommand() {
            DeleteSavedCardCommand command = new DeleteSavedCardCommand();
            // Setting compression here, before super.build checks it, makes the base add
            // useCompression=true.
            command.setCompressed(true);
            return command;
        }
    }
}
