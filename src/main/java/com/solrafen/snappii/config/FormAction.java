/*
 * Serializable description of one form action from the app config: an action type string plus
 * fields that matter only for some types, namely HTTP method, response type, URL and parameter
 * format for server requests, and data source id, adding flags, submission type, fill source,
 * command and aggregate function for data-source actions. Small derived checks tell callers
 * whether command mode is on and whether a submit also goes to child data sources. equals and
 * hashCode compare a subset of the fields, which lets duplicate actions be found through hash
 * collections.
 */
package com.solrafen.snappii.config;

import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.DataSourceEnums;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class FormAction implements Serializable {
    /**
     * A fixed version id keeps serialized instances readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 258L;
    private static String TAG = FormAction.class.getSimpleName();

    /**
     * Literal actionType values from the config, matched by the parser's switch.
     */
    public static final String ACTION_TYPE_LOGIN = "submitLogin";
    public static final String ACTION_TYPE_SIGN_UP = "submitSignUp";
    public static final String ACTION_TYPE_ADD_CARD = "submitAddCard";
    public static final String ACTION_TYPE_EDIT_CARD = "submitEditCard";
    public static final String ACTION_TYPE_PAYMENT = "submitPayment";
    public static final String ACTION_TYPE_EMAIL = "email";
    public static final String ACTION_TYPE_NETWORK_DRIVERS = "networkDrivers";
    public static final String ACTION_TYPE_DATA_SOURCE = "submitByDatasource";
    public static final String ACTION_TYPE_SECOND_DATA_SOURCE = "submitToSecondaryDatasource";
    public static final String ACTION_TYPE_SERVER = "serverRequest";

    public static final String METHOD_TYPE_POST = "POST";
    public static final String METHOD_TYPE_GET = "GET";

    public static final String RESPONSE_TYPE_HTML = "html";
    public static final String RESPONSE_TYPE_URL = "url";
    public static final String RESPONSE_TYPE_STATUS = "status";
    public static final String RESPONSE_TYPE_MESSAGE = "message";

    /**
     * Literal parametersFormat values, compared as exact strings against the config text.
     */
    public static final String REQUEST_PARAMETER_TYPE_DICTIONARY = "Name/value pairs";
    public static final String REQUEST_PARAMETER_TYPE_JSON = "JSON";

    /**
     * actionType must not be null: equals and hashCode dereference it without a check, so it
     * defaults to "".
     */
    private String actionType = "";
    private String methodType = "";
    private String responseType = "";
    private String url = "";
    /**
     * Name/value pairs are the default format.
     */
    private String parametersFormat = REQUEST_PARAMETER_TYPE_DICTIONARY;
    /**
     * Stays 0 unless set; the parser stores -1 when data sources are enabled but no id key is
     * present.
     */
    private int dataSourceId;
    private boolean multipleAdding;
    @Deprecated
    private boolean autoFillData;

    private DataSourceEnums.SubmissionType submissionType;
    private DataSourceEnums.FillFormFrom fillFormFrom;

    /**
     * The parser gives each parsed action a fresh guid; equals and hashCode ignore it, so two
     * parses of the same JSON still compare equal.
     */
    private String guid;

    private String command;
    private AggregateFunction aggregateFunction;
    private boolean isSubmit;

    public FormAction() {
    }

    public FormAction(String actionType) {
        this.actionType = actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getActionType() {
        return actionType;
    }

    public void setMethodType(String methodType) {
        this.methodType = methodType;
    }

    public String getMethodType() {
        return methodType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

    public String getResponseType() {
        return responseType;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public boolean isMultipleAdding() {
        return multipleAdding;
    }

    public void setMultipleAdding(boolean multipleAdding) {
        this.multipleAdding = multipleAdding;
    }

    @Deprecated
    public boolean isAutoFillData() {
        return autoFillData;
    }

    @Deprecated
    public void setAutoFillData(boolean autoFillData) {
        this.autoFillData = autoFillData;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getParametersFormat() {
        return parametersFormat;
    }

    public void setParametersFormat(String parametersFormat) {
        this.parametersFormat = parametersFormat;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public DataSourceEnums.SubmissionType getSubmissionType() {
        return submissionType;
    }

    public void setSubmissionType(DataSourceEnums.SubmissionType submissionType) {
        this.submissionType = submissionType;
    }

    public DataSourceEnums.FillFormFrom getFillFormFrom() {
        return fillFormFrom;
    }

    public void setFillFormFrom(DataSourceEnums.FillFormFrom fillFormFrom) {
        this.fillFormFrom = fillFormFrom;
    }

    public AggregateFunction getAggregateFunction() {
        return aggregateFunction;
    }

    public void setAggregateFunction(AggregateFunction aggregateFunction) {
        this.aggregateFunction = aggregateFunction;
    }

    /**
     * True only for a non-null, non-empty command; both null and "" mean command mode is off.
     */
    public boolean isUseCommandMode() {
        return StringUtils.isNotEmpty(command);
    }

    /**
     * Both the primary and the secondary data-source types count as data-source actions.
     */
    public boolean isDataSourceAction() {
        return ACTION_TYPE_DATA_SOURCE.equals(actionType) || ACTION_TYPE_SECOND_DATA_SOURCE.equals(actionType);
    }

    /**
     * "submitByDatasource" gives true, "submitToSecondaryDatasource" gives false, and any
     * non-data-source type gives false.
     */
    public boolean shouldSubmitToChildDataSources() {
        return isDataSourceAction() && !ACTION_TYPE_SECOND_DATA_SOURCE.equals(actionType);
    }

    /**
     * Compares dataSourceId, actionType, methodType, responseType, url, parametersFormat, command,
     * submissionType and aggregateFunction; actions that differ only in guid, multipleAdding,
     * autoFillData, fillFormFrom or isSubmit count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FormAction that = (FormAction) o;

        if (dataSourceId != that.dataSourceId) return false;

        // Each !(a != null ? !a.equals(b) : b != null) term is a null-safe equality that holds
        // when both values are null or both are equal.
        return
                actionType.equals(that.actionType)
                        &&
                        !(methodType != null
                                ? !methodType.equals(that.methodType)
                                : that.methodType != null)
                        &&
                        !(responseType != null
                                ? !responseType.equals(that.responseType)
                                : that.responseType != null)
                        &&
                        !(url != null
                                ? !url.equals(that.url)
                                : that.url != null)
                        &&
                        !(parametersFormat != null
                                ? !parametersFormat.equals(that.parametersFormat)
                                : that.parametersFormat != null)

                        &&
                        !(command != null
                                ? !command.equals(that.command)
                                : that.command != null)
                        &&
                        submissionType == that.submissionType
                        &&
                        (aggregateFunction != null
                                ? aggregateFunction.equals(that.aggregateFunction)
                                : that.aggregateFunction == null);

    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with multiplier 31, and a null field adds 0, so equal
        // actions always produce equal hashes.
        int result = actionType.hashCode();
        result = 31 * result + (methodType != null ? methodType.hashCode() : 0);
        result = 31 * result + (responseType != null ? responseType.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (parametersFormat != null ? parametersFormat.hashCode() : 0);
        result = 31 * result + dataSourceId;
        result = 31 * result + (command != null ? command.hashCode() : 0);
        result = 31 * result + (submissionType != null ? submissionType.hashCode() : 0);
        result = 31 * result + (aggregateFunction != null ? aggregateFunction.hashCode() : 0);
        return result;
    }

}
