/*
 * Builds the listCustomOperation request. The builder gathers an operation name, ids, device, user
 * info and set and input clauses, and build validates each value and writes it into the command's
 * map after the shared parameters. The private constructor leaves the builder as the only way to
 * create an instance.
 */
package com.solrafen.snappii.network.commands;

import java.util.HashMap;
import java.util.Map;

public class CustomListOperationCommand extends BaseApiRequest {

    private Map<String, Object> params = new HashMap<>();

    private CustomListOperationCommand() {
    }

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
        return "listCustomOperation";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    public static class Builder extends CommandBuilder<CustomListOperationCommand> {
        private String operationName;
        private Integer appDbId;
        /**
         * Starts at -1 and is sent as -1 when setUserId is never called.
         */
        private int userId = -1;
        /**
         * Starts at 0, which build rejects, so setDataSourceId must be called with a non-zero
         * value.
         */
        private int dataSourceId;
        private String deviceId;
        private String userInfo;
        private String setClause;
        private String inputClause;

        public Builder(String operationName) {
            this.operationName = operationName;
        }


        @Override
        protected String getAppState() {
            return null;
        }

        public Builder setUserId(int userId) {
            this.userId = userId;
            return this;
        }

        public Builder setAppDbId(Integer appDbId) {
            this.appDbId = appDbId;
            return this;
        }

        public Builder setDataSourceId(int dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setUserInfo(String userInfo) {
            this.userInfo = userInfo;
            return this;
        }

        public Builder setSetClause(String setClause) {
            this.setClause = setClause;
            return this;
        }

        public Builder setInputClause(String inputClause) {
            this.inputClause = inputClause;
            return this;
        }

        @Override
        public CustomListOperationCommand build() {
            CustomListOperationCommand cmd = super.build();
            Map<String, Object> params = cmd.getParams();

            // Each addNotNullParam throws NullPointerException naming its key when the value is
            // null. The checks run in this order, so the first unset field in the list is the one
            // reported, and no command is returned.
            addNotNullParam("operation", operationName, params);
            addNotNullParam("appDbId", appDbId, params);
            params.put("userId", userId);
            // A zero id fails with IllegalStateException naming datasourceId, and the map key uses
            // that same spelling.
            checkArgument(dataSourceId != 0, "datasourceId");
            params.put("datasourceId", dataSourceId);
            addNotNullParam("deviceId", deviceId, params);
            addNotNullParam("setClause", setClause, params);
            addNotNullParam("inputClause", inputClause, params);
            // The userInfo value is sent under the key info.
            addNotNullParam("info", userInfo, params);

            return cmd;
        }

        @Override
        protected CustomListOperationCommand createNewCommand() {
            return new CustomListOperationCommand();
        }
    }
}
