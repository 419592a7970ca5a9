/*
 * Builds the compressed getAppConfigExt request. Its builder is abstract and self-typed, so
 * subclasses can chain setDeviceType and setDeviceId and get their own type back through getThis.
 * build adds the app id, device id and device type after the shared parameters.
 */
package com.solrafen.snappii.network.commands;

import java.util.HashMap;
import java.util.Map;

public class GetAppConfigCommand extends BaseApiRequest {

    private Map<String, Object> params = new HashMap<>();

    private GetAppConfigCommand() {
    }

    @Override
    public Class getResponseType() {
        return null;
    }

    @Override
    public String getCommand() {
        return "getAppConfigExt";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Subclasses supply only getThis; construction, parameters and compression all come from this
     * class.
     */
    public static abstract class Builder<T extends Builder<T>> extends CommandBuilder<GetAppConfigCommand> {
        private long appId;
        private String deviceId;
        /**
         * Defaults to 0 and is sent as 0 unless setDeviceType is called.
         */
        private int deviceType;

        public Builder(long appId) {
            this.appId = appId;
        }

        @Override
        protected String getAppState() {
            return null;
        }

        public T setDeviceType(int deviceType) {
            this.deviceType = deviceType;
            return getThis();
        }

        public T setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return getThis();
        }

        // Returns this builder typed as the concrete subclass, for chained setters.
        public abstract T getThis();

        @Override
        public GetAppConfigCommand build() {
            GetAppConfigCommand cmd = super.build();
            Map<String, Object> params = cmd.getParams();

            // The long appId is sent under the key appDbId.
            params.put("appDbId", appId);
            // deviceId is required: a null value throws NullPointerException naming deviceId
            // before the command is returned.
            addNotNullParam("deviceId", deviceId, params);
            params.put("deviceType", deviceType);
            return cmd;
        }

        @Override
        protected GetAppConfigCommand createNewCommand() {
            GetAppConfigCommand command = new GetAppConfigCommand();
            command.setCompressed(true);
            return command;
        }
    }
}
