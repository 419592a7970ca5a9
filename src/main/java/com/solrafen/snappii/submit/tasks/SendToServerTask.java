/*
 * Turns a submitted form into one HTTP request to the URL set on a FormAction and wraps the reply
 * in an ActionResult of type serverRequest. run() does work only when Utils.isConnected() returns
 * true; it then calls sendToServer and copies the result's success flag into the task state.
 * sendToServer builds a flat parameter map in one of two ways: as one JSON array under "data", or,
 * for any other format value, as named fields taken from the form's input controls. It then hands
 * the map, URL and method to the requestor from the base task.
 */
package com.solrafen.snappii.submit.tasks;

import android.location.Address;
import android.util.Log;

import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SCodeValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

class SendToServerTask extends FormSubmitTask {
    public static final String TAG = SendToServerTask.class.getSimpleName();
    /**
     * Form definition, used only by the non-JSON branch to find the control behind each value by
     * its control id.
     */
    private UniversalForm formControl;

    public SendToServerTask(FormAction action, SFormValue formValue, UniversalForm formControl) {
        super(action, formValue);
        this.formControl = formControl;
    }

    @Override
    public void run() {
        FormAction formAction = getAction();

        // When the check fails, neither the finished flag nor the action result is set here, so
        // the task keeps whatever state it already had.
        if (Utils.isConnected()) {
            ActionResult serverSubmitResult = sendToServer(formAction, getFormValue());

            setSuccessfullyFinished(serverSubmitResult.isSuccess());
            setActionResult(serverSubmitResult);
        }
    }

    /**
     * Always returns an ActionResult, even on failure: a requestor exception is logged and leaves
     * the response null, which becomes success=false.
     */
    private ActionResult sendToServer(FormAction formAction, SFormValue form) {
        ActionResult actionResult = new ActionResult();
        actionResult.setActionType("serverRequest");

        String url = formAction.getUrl();
        String responseType = formAction.getResponseType();
        String format = formAction.getParametersFormat();

        Map<String, String> params = new HashMap<>();
        // The comparison is exact and case-sensitive, so "json" or a null format falls through to
        // the named-parameter branch.
        if ("JSON".equals(format)) {
            Collection<SValue> values = form.getValues();
            JSONArray dataArray = new JSONArray();
            for (SValue v : values) {
                // A value whose toJson throws is logged and left out, so the array may hold fewer
                // entries than the form has values.
                try {
                    dataArray.put(v.toJson());
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }
            params.put("data", dataArray.toString());
        } else {
            Collection<SValue> values = form.getValues();
            for (SValue v : values) {
                try {
                    // If the lookup gives null, the instanceof test fails and the value adds
                    // nothing; if it throws, the outer catch skips the value.
                    Control control = formControl.getControlByControlId(v.getControlId());
                    if (control instanceof FormInput) {
                        if (control instanceof LocationInput) {
                            if (v instanceof SLocationValue) {
                                SLocationValue locationValue = (SLocationValue) v;
                                LocationInput location = (LocationInput) control;

                                String addressParameterName = location.getAddressParameterName();
                                if (StringUtils.isNotBlank(addressParameterName)) {
                                    // Geocoding has its own catch so that a failed address lookup
                                    // still lets the latitude and longitude parameters be added.
                                    try {
                                        Address addressByLocation = LocationUtils.getAddressByLocation(locationValue.getLatitude(), locationValue.getLongitude());
                                        params.put(addressParameterName, LocationUtils.addressToString(addressByLocation));
                                    } catch (Exception ex) {
                                        Log.e(TAG, ex.getMessage(), ex);
                                    }
                                }

                                String latitudeParameterName = location.getLatitudeParameterName();
                                if (StringUtils.isNotBlank(latitudeParameterName)) {
                                    params.put(latitudeParameterName, String.valueOf(locationValue.getLatitude()));
                                }

                                String longitudeParameterName = location.getLongitudeParameterName();
                                if (StringUtils.isNotBlank(longitudeParameterName)) {
                                    params.put(longitudeParameterName, String.valueOf(locationValue.getLongitude()));
                                }

                                boolean includeMapImage = location.isIncludeMapImage();
                                if (includeMapImage) {
                                    String mapImageParameterName = location.getMapImageParameterName();
                                    if (StringUtils.isNotBlank(mapImageParameterName)) {
                                        params.put(mapImageParameterName, locationValue.getPath());
                                    }
                                }
                            }
                        } else if (control instanceof CodeInput) {
                            if (v instanceof SCodeValue) {
                                CodeInput codeInput = (CodeInput) control;
                                SCodeValue codeValue = (SCodeValue) v;

                                String parameterImageName = codeInput.getParameterImageName();
                                if (StringUtils.isNotBlank(parameterImageName)) {
                                    params.put(parameterImageName, codeValue.getPath());
                                }
                            }
                        }

                        // Every FormInput, location and code inputs included, also sends
                        // v.toString() under its general parameter name. This put comes last, so
                        // in the HashMap it overwrites an earlier key of the same name. For
                        // example, if both the latitude and the general parameter are named "lat",
                        // "lat" ends up holding the toString text.
                        String parameterName = ((FormInput) control).getParameterName();
                        String value = v.toString();
                        if (StringUtils.isNotBlank(parameterName) && value != null) {
                            params.put(parameterName, value);
                        }
                    }
                } catch (Exception ex) {
                    // Exceptions are caught per value, so parameters already put for a failing
                    // value stay in the map, and the loop goes on with the next value.
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }
        }

        String method = formAction.getMethodType();
        String response = null;
        try {
            response = getRequestor().executeExternalServerRequest(url, params, method, null);
        } catch (Exception e) {
            Log.e(TAG, "on sendToServer", e);
        }

        actionResult.setResult(response);

        actionResult.setResponseType(responseType);
        // Success means only that some response came back: an empty string counts as success, and
        // the body is not inspected.
        actionResult.setSuccess(response != null);

        return actionResult;
    }
}
