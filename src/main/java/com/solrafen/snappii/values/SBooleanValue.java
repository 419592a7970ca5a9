/*
 * Holds a checkbox state whose boolean flag and text form are always set together, and writes the
 * configured yes or no string as its JSON value. Setting the text parses it, and setting the flag
 * rewrites the text as "true" or "false".
 */
package com.solrafen.snappii.values;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents data for a boolean control on the form, such as checkbox.
 *
 */
public class SBooleanValue extends STwoStateValue {

    /**
     * String written to JSON when checked; the no string plays the same role when unchecked, and
     * both stay empty until set.
     */
    private String yesValue = "";

    private String noValue = "";

    public SBooleanValue() {
        super();
    }

    public SBooleanValue(String newControlId) {
        super(newControlId);
    }

    public String getYesValue() {
        return yesValue;
    }

    public void setYesValue(String yesValue) {
        this.yesValue = yesValue;
    }

    public String getNoValue() {
        return noValue;
    }

    public void setNoValue(String noValue) {
        this.noValue = noValue;
    }

    @Override
    public void setChecked(boolean hasChecked) {
        super.setChecked(hasChecked);
        // Calls the superclass setter directly, because this class's setTextValue calls setChecked
        // and would loop back here.
        super.setTextValue(hasChecked ? "true" : "false");
    }

    @Override
    public void setTextValue(String value) {
        // Only "true" in any letter case counts as checked; null, empty or "yes" all give false,
        // so the stored text becomes "false".
        boolean isChecked = parseChecked(value);
        setChecked(isChecked);
    }

    public static SBooleanValue createEmpty(){
        SBooleanValue val = new SBooleanValue();
        val.setEmpty(true);
        return val;
    }

    protected void copyTo(SBooleanValue other) {
        super.copyTo(other);

        other.yesValue = this.yesValue;
        other.noValue = this.noValue;
    }

    @Override
    public SBooleanValue clone(String newControlId) {
        SBooleanValue cloned = new SBooleanValue();

        copyTo(cloned);

        cloned.setControlId(newControlId);

        return cloned;
    }

    private boolean parseChecked(String s) {
        return "true".equalsIgnoreCase(s);
    }

    @Override
    protected void addValueFieldToJSON(JSONObject jsonObject) throws JSONException {
        jsonObject.put("value", isChecked() ? getYesValue() : getNoValue());
    }
}
