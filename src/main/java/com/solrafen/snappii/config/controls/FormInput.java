/*
 * Abstract base for form inputs. It keeps a required flag, a display order, auto-fill and
 * input-history flags, a parameter name and a list of validations. The static parseFromJson fills
 * these flags into an existing input from JSON and leaves the defaults wherever a key is absent.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.ui.validation.Validation;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;

@SuppressWarnings("serial")
public abstract class FormInput extends SnappiiButton {
    private static final String TAG = FormInput.class.getSimpleName();
    /**
     * -1 stands for no order; it is also the result when the JSON order is not a number.
     */
    private int order = -1;
    private boolean required = false;
    private boolean enableAutoFill = false;
    private boolean isSaveInputHistory = false;
    private String parameterName;
    /**
     * Transient, so Java serialization does not write the validations.
     */
    private transient List<Validation> validations = new ArrayList<Validation>();

    protected FormInput() {
    }

    protected FormInput(Control button) {
        super(button);
    }

    public static void parseFromJson(JsonObject jsonObject, FormInput input) {
        if (jsonObject.has("required")) {
            String value = jsonObject.get("required").getAsString();
            // Only the exact string "1" makes the input required, so "true" gives false.
            input.setRequired("1".equals(value));
        }
        JsonElement orderJson = jsonObject.get("order");
        if (orderJson != null && orderJson.isJsonPrimitive()) {
            // Only a JSON primitive is read, and a non-numeric value such as "abc" falls back to
            // -1 through NumberUtils.toInt.
            input.order = NumberUtils.toInt(orderJson.getAsString(), -1);
        }
        if (jsonObject.has("enableAutoFill")) {
            String value = jsonObject.get("enableAutoFill").getAsString();
            // Auto-fill is on for any value except "0", so "true" and "1" both turn it on.
            input.setEnableAutoFill(!"0".equals(value));
        }
        // Input history is read only when dataType is present and is not "password", so a password
        // input keeps its current setting, which defaults to false.
        if (jsonObject.has("saveInputHistory") && jsonObject.has("dataType") && !jsonObject.get("dataType").getAsString().equals("password")) {
            String value = jsonObject.get("saveInputHistory").getAsString();
            input.setSaveInputHistory("1".equals(value));
        }
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public List<Validation> getValidations() {
        return validations;
    }

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public boolean isEnableAutoFill() {
        return enableAutoFill;
    }

    public void setEnableAutoFill(boolean enableAutoFill) {
        this.enableAutoFill = enableAutoFill;
    }

    public boolean isSaveInputHistory() {
        return isSaveInputHistory;
    }

    public void setSaveInputHistory(boolean isSaveInputHistory) {
        this.isSaveInputHistory = isSaveInputHistory;
    }

    public int getOrder() {
        return order;
    }
}
