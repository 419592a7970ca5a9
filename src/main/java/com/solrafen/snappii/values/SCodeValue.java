package com.solrafen.snappii.values;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A scanned code: the text is the decoded code, the path the scanned image.
 */
public class SCodeValue extends SFileValue {

    public SCodeValue() {
        super();
    }

    public SCodeValue(String controlId) {
        super(controlId);
    }

    @Override
    public SCodeValue clone(String newControlId) {
        SCodeValue cloned = new SCodeValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }

    @Override
    protected void addValueFieldToJSON(JSONObject jsonObject) throws JSONException {
        jsonObject.put("value", getTextValue());
    }
}
