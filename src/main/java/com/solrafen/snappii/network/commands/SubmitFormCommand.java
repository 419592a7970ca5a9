/*
 * Builds the submitForm request for a form entry. The builder gathers the app, form, user and data
 * fields. build then takes the command from CommandBuilder's build and fills its parameter map.
 * The command goes to the processor URL given to the builder instead of the configured API URL.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.network.responses.SubmitFormResponse;

import java.util.HashMap;
import java.util.Map;

/** Request for "submitForm", sent to the processor URL; the server records it and returns reports. */
public class SubmitFormCommand extends BaseApiRequest<SubmitFormResponse> {
    /**
     * Only build writes to this map; getParams returns the map itself, so callers can add or
     * change entries.
     */
    private final Map<String, Object> params = new HashMap<>();
    private final String processorUrl;

    private SubmitFormCommand(String processorUrl) {
        this.processorUrl = processorUrl;
    }

    @Override
    public Class<SubmitFormResponse> getResponseType() {
        return SubmitFormResponse.class;
    }

    /**
     * Overrides the base lookup, so the configured server URL is not used for this command.
     */
    @Override
    public String getApiEndpoint() {
        return processorUrl;
    }

    @Override
    public String getCommand() {
        return "submitForm";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    public static class Builder extends CommandBuilder<SubmitFormCommand> {
        private final String processorUrl;
        private Integer appDbId;
        private String appId;
        private String formId;
        private boolean subscriber;
        /**
         * Starts at DEFAULT, so a builder whose report type is never set sends 0.
         */
        private FormSubmitTaskRecord.UserChosenReportType userReportType = FormSubmitTaskRecord.UserChosenReportType.DEFAULT;
        private int userId;
        private String data;
        private long appVersion;
        private String appState;
        private boolean production;

        public Builder(String processorUrl) {
            this.processorUrl = processorUrl;
        }

        public Builder setAppDbId(Integer appDbId) {
            this.appDbId = appDbId;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setFormId(String formId) {
            this.formId = formId;
            return this;
        }

        public Builder setSubscriber(boolean subscriber) {
            this.subscriber = subscriber;
            return this;
        }

        public Builder setUserReportType(FormSubmitTaskRecord.UserChosenReportType userReportType) {
            this.userReportType = userReportType;
            return this;
        }

        public Builder setUserId(int userId) {
            this.userId = userId;
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        public Builder setAppVersion(long appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder setAppState(String appState) {
            this.appState = appState;
            return this;
        }

        public Builder setProduction(boolean production) {
            this.production = production;
            return this;
        }

        /**
         * Returns what setAppState stored, or null. It is the only builder field that build
         * doesn't write into params.
         */
        @Override
        protected String getAppState() {
            return appState;
        }

        @Override
        public SubmitFormCommand build() {
            // Starts from the command that CommandBuilder's build returns, then adds this
            // builder's fields to that command's map.
            SubmitFormCommand cmd = super.build();
            Map<String, Object> params = cmd.getParams();
            // appDbId and appId are put unconditionally, so their keys are present even when null;
            // formId and data go through addNotNullParam instead.
            params.put("appDbId", appDbId);
            params.put("appId", appId);
            addNotNullParam("formId", formId, params);
            addNotNullParam("data", data, params);
            // isSubscriber, userId, appVersion and production are primitives, so unset ones go out
            // as false or 0.
            params.put("isSubscriber", subscriber);
            // The enum's numbers (DEFAULT 0, XLS 1, PDF 2, BOTH 3) follow its declaration order.
            params.put("userReportType", userReportType == null ? 0 : userReportType.ordinal());
            params.put("userId", userId);
            params.put("appVersion", appVersion);
            params.put("production", production);
            return cmd;
        }

        @Override
        protected SubmitFormCommand createNewCommand() {
            return new SubmitFormCommand(processorUrl);
        }
    }
}
