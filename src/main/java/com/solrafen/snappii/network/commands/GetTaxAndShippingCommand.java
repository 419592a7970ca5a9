/*
 * Builds the compressed getTaxAndShippingAmount request. build writes into the parameter map an
 * app id from the constructor, an amount and country and state names from setters, and a device
 * type and id from Utils.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.utils.Utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class GetTaxAndShippingCommand extends BaseApiRequest {
    private Map<String, Object> params = new HashMap<>();

    @Override
    public Class getResponseType() {
        return null;
    }

    @Override
    public String getCommand() {
        return "getTaxAndShippingAmount";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    public static class GetTaxAndShippingCommandBuilder extends CommandBuilder<GetTaxAndShippingCommand> {

        private String appDbId;
        /**
         * The amount is put into the map as the BigDecimal object itself; no rounding or scale
         * change happens here.
         */
        private BigDecimal amount;
        private String countryName;
        private String stateName;

        public GetTaxAndShippingCommandBuilder(String appDbId) {
            this.appDbId = appDbId;
        }

        @Override
        protected String getAppState() {
            return null;
        }

        public GetTaxAndShippingCommandBuilder setAmount(BigDecimal amount) {
            this.amount = amount;
            return this;
        }

        /**
         * Stores the argument as countryName, which is also the key it is sent under; the value
         * passes through unchanged.
         */
        public GetTaxAndShippingCommandBuilder setCountryName(String countryCode) {
            this.countryName = countryCode;
            return this;
        }

        public GetTaxAndShippingCommandBuilder setStateName(String stateCode) {
            this.stateName = stateCode;
            return this;
        }

        @Override
        public GetTaxAndShippingCommand build() {
            GetTaxAndShippingCommand cmd = super.build();
            Map<String, Object> params = cmd.getParams();

            // No field is null-checked, so an unset amount, country or state is sent as a null
            // value.
            params.put("appDbId", appDbId);
            params.put("deviceType", Utils.getDeviceType());
            params.put("deviceId", Utils.getDeviceId());
            params.put("amount", amount);
            params.put("countryName", countryName);
            params.put("stateName", stateName);

            return cmd;
        }

        @Override
        protected GetTaxAndShippingCommand createNewCommand() {
            GetTaxAndShippingCommand command = new GetTaxAndShippingCommand();
            // Setting compression before super.build makes the base add useCompression=true.
            command.setCompressed(true);
            return command;
        }
    }
}
