/*
 * Builds FormAction objects from JSON action entries, reading only the keys that matter for each
 * action type, and removes duplicate actions from a list. Small helpers turn missing keys into
 * defaults: an empty string for text, false for flags and -1 for integers. Flags are encoded in
 * the JSON as the number 1, not as JSON booleans.
 */
package com.solrafen.snappii.config;

import com.google.gson.JsonObject;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.Utils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class FormActionParser {

    public static FormAction getFromJsonObject(JsonObject jsonAction) {
        FormAction formAction = new FormAction();
        // A fresh guid for each parse makes every parsed action distinguishable even when equals
        // treats two of them as the same.
        formAction.setGuid(Utils.guid());
        // A missing actionType reads as "", which matches no case, so the result carries only its
        // guid and defaults.
        formAction.setActionType(getFieldOfJson(jsonAction, "actionType"));
        // Card, login, email and sign-up actions take no extra fields, and unknown types fall
        // through without error.
        switch (formAction.getActionType()) {
            case FormAction.ACTION_TYPE_ADD_CARD:
            case FormAction.ACTION_TYPE_EDIT_CARD:
            case FormAction.ACTION_TYPE_LOGIN:
                break;
            case FormAction.ACTION_TYPE_EMAIL:
                break;
            case FormAction.ACTION_TYPE_SERVER:
                formAction.setMethodType(getFieldOfJson(jsonAction, "methodType"));
                formAction.setResponseType(getFieldOfJson(jsonAction, "responseType"));
                formAction.setUrl(getFieldOfJson(jsonAction, "url"));
                formAction.setParametersFormat(parsePropertiesFormat(jsonAction));
                break;
            case FormAction.ACTION_TYPE_SIGN_UP:
                break;
            case FormAction.ACTION_TYPE_NETWORK_DRIVERS:
                // networkDrivers is stored as an email action, so later code handles it exactly
                // like email.
                formAction.setActionType(FormAction.ACTION_TYPE_EMAIL);
                break;
            case FormAction.ACTION_TYPE_DATA_SOURCE:
            case FormAction.ACTION_TYPE_SECOND_DATA_SOURCE:
                // dataSourceId is read only when useDataSources is 1 and otherwise stays 0; with
                // the flag set but no id key it becomes -1.
                if (getBooleanFieldOfJson(jsonAction, "useDataSources")) {
                    formAction.setDataSourceId(getIntegerFieldOfJson(jsonAction, "dataSourceId"));
                }
                // Both adding flags are read only when addToDatasource is 1, and otherwise stay
                // false.
                if (getBooleanFieldOfJson(jsonAction, "addToDatasource")) {
                    formAction.setMultipleAdding(getBooleanFieldOfJson(jsonAction, "multipleAdding"));
                    formAction.setAutoFillData(getBooleanFieldOfJson(jsonAction, "autoFillData"));
                }
                // Without useCommandMode set to 1 the command stays null, so isUseCommandMode
                // reports false.
                if (getBooleanFieldOfJson(jsonAction, "useCommandMode")) {
                    formAction.setCommand(getFieldOfJson(jsonAction, "command"));
                }

                // These three keys are read regardless of the flags above; a missing key is passed
                // on as "".
                String submissionTypeValue = getFieldOfJson(jsonAction, "submissionType");
                String fillFormFromValue = getFieldOfJson(jsonAction, "fillFormFrom");
                String aggregateFunctionValue = getFieldOfJson(jsonAction, "aggregateFunction");
                formAction.setSubmissionType(DataSourceEnums.SubmissionType.fromValue(submissionTypeValue));
                formAction.setFillFormFrom(DataSourceEnums.FillFormFrom.fromValue(fillFormFromValue));
                formAction.setAggregateFunction(AggregateFunction.fromString(aggregateFunctionValue));

                break;
        }
        return formAction;
    }

    /**
     * Only the exact text "JSON" selects JSON; anything else, including "json", "" or a missing
     * key, gives "Name/value pairs".
     */
    private static String parsePropertiesFormat(JsonObject jsonAction) {
        String parsedFormat;
        String parametersFormat = getFieldOfJson(jsonAction, "parametersFormat");
        if (FormAction.REQUEST_PARAMETER_TYPE_JSON.equals(parametersFormat)) {
            parsedFormat = FormAction.REQUEST_PARAMETER_TYPE_JSON;
        } else if (FormAction.REQUEST_PARAMETER_TYPE_DICTIONARY.equals(parametersFormat)) {
            parsedFormat = FormAction.REQUEST_PARAMETER_TYPE_DICTIONARY;
        } else {
            parsedFormat = FormAction.REQUEST_PARAMETER_TYPE_DICTIONARY;
        }
        return parsedFormat;
    }

    /**
     * A missing key gives "" rather than null, so the callers and the actionType switch never see
     * null.
     */
    private static String getFieldOfJson(JsonObject jsonAction, String fieldName) {
        return jsonAction.get(fieldName) != null ? jsonAction.get(fieldName)
                .getAsString() : "";
    }

    /**
     * True only when the value read as an int is 1: 1 gives true, while 0, 2 or a missing key give
     * false.
     */
    private static boolean getBooleanFieldOfJson(JsonObject jsonAction, String fieldName) {

        boolean value;

        if(jsonAction.get(fieldName) != null){

            if(jsonAction.get(fieldName).getAsInt() == 1){
                value = true;
            }else{
                value = false;
            }

        }else{
            value = false;
        }

        return value;
    }



    /**
     * A missing key gives -1.
     */
    private static int getIntegerFieldOfJson(JsonObject jsonAction, String fieldName) {

        int value;

        if(jsonAction.get(fieldName) != null){
            value = jsonAction.get(fieldName).getAsInt();
        }else{
            value = -1;
        }

        return value;
    }

    /**
     * Works in place and keeps the first of each group of equal actions in their original order,
     * e.g. [A, B, A2] with A2 equal to A becomes [A, B]; the list must support Iterator.remove.
     */
    public static void removeDoubleAction(List<FormAction> actions) {
        HashSet<FormAction> formActions = new HashSet<>();

        Iterator<FormAction> iterator = actions.iterator();

        while (iterator.hasNext()) {
            FormAction action = iterator.next();

            if (formActions.contains(action)) {
                iterator.remove();
            } else {
                formActions.add(action);
            }
        }
    }
}
