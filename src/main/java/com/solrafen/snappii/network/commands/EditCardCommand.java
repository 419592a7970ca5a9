/*
 * Builds the compressed editCard request for changing a saved card. App and user ids come through
 * the constructor. Card id, expiry, holder name, billing address and live-mode flag come through
 * chained setters, and build copies each of them, plus the device type and id from Utils, into the
 * command's parameter map. Each setter only stores its value and returns the builder, so the calls
 * may come in any order before build.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class EditCardCommand extends BaseApiRequest {
    private Map<String, Object> params = new HashMap<>();


    @Override
    public Class getResponseType() {
        return null;
    }

    @Override
    public String getCommand() {
        return "editCard";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    public static class EditCardCommandBuilder extends CommandBuilder<EditCardCommand> {

        /**
         * appDbId and userId are kept exactly as passed to the constructor; null is not rejected.
         */
        private String appDbId;
        private String userId;
        private String stripeCardId;
        /**
         * Defaults to false when setUseLiveMode is not called.
         */
        private boolean useLiveMode;
        /**
         * Expiry month and year are kept as strings and sent unchanged, with no range or format
         * check.
         */
        private String expirationMonth;
        private String expirationYear;
        private String cardholderName;
        /**
         * Every address field is optional here; each unset one is still put into the map, with a
         * null value.
         */
        private String addressCity;
        private String addressCountry;
        private String addressLine1;
        private String addressLine2;
        private String addressState;
        private String addressZip;


        public EditCardCommandBuilder(String appDbId, String userId) {
            this.appDbId = appDbId;
            this.userId = userId;
        }

        @Override
        protected String getAppState() {
            return null;
        }

        public EditCardCommandBuilder setStripeCardId(String stripeCardId) {
            this.stripeCardId = stripeCardId;
            return this;
        }

        public EditCardCommandBuilder setAddressCity(String addressCity) {
            this.addressCity = addressCity;
            return this;
        }
        public EditCardCommandBuilder setAddressCountry(String addressCountry) {
            this.addressCountry = addressCountry;
            return this;
        }
        public EditCardCommandBuilder setAddressLine1(String addressLine1) {
            this.addressLine1 = addressLine1;
            return this;
        }
        public EditCardCommandBuilder setAddressLine2(String addressLine2) {
            this.addressLine2 = addressLine2;
            return this;
        }
        public EditCardCommandBuilder setAddressState(String addressState) {
            this.addressState = addressState;
            return this;
        }
        public EditCardCommandBuilder setAddressZip(String addressZip) {
            this.addressZip = addressZip;
            return this;
        }

        public EditCardCommandBuilder setExpirationMonth(String expirationMonth) {
            this.expirationMonth = expirationMonth;
            return this;
        }
        public EditCardCommandBuilder setExpirationYear(String expirationYear) {
            this.expirationYear = expirationYear;
            return this;
        }
        public EditCardCommandBuilder setCardholderName(String cardholderName) {
            this.cardholderName = cardholderName;
            return this;
        }

        public EditCardCommandBuilder setUseLiveMode(boolean useLiveMode) {
            this.useLiveMode = useLiveMode;
            return this;
        }

        @Override
        public EditCardCommand build() {
            EditCardCommand cmd = super.build();
            Map<String, Object> params = cmd.getParams();

            // Fifteen keys are written here with no checks, after the shared parameters from
            // super.build. Each key is therefore present after build, holding null for any string
            // field that was never set.
            params.put("appDbId", appDbId);
            params.put("userId", userId);
            // Device type and id come from Utils at build time, not from builder state.
            params.put("deviceType", Utils.getDeviceType());
            params.put("deviceId", Utils.getDeviceId());
            params.put("stripeCardId", stripeCardId);
            params.put("addressCity", addressCity);
            params.put("addressCountry", addressCountry);
            params.put("addressLine1", addressLine1);
            params.put("addressLine2", addressLine2);
            params.put("addressState", addressState);
            params.put("addressZip", addressZip);
            params.put("expirationMonth", expirationMonth);
            params.put("expirationYear", expirationYear);
            params.put("cardholderName", cardholderName);
            // The boolean is boxed to a Boolean in the map.
            params.put("useLiveMode", useLiveMode);

            return cmd;
        }

        @Override
        protected EditCardCommand createNewCommand() {
            EditCardCommand command = new EditCardCommand();
            // Compression must be set here, before super.build reads isCompressed, for
            // useCompression=true to be added.
            command.setCompressed(true);
            return command;
        }
    }
}
