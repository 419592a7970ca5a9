/*
 * Adds a file path to the base value, and when serialized sends the path instead of the text
 * unless the path is blank; subclasses inherit both copyTo and this serialization.
 */
package com.solrafen.snappii.values;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A value backed by a file (local path or URL).
 */
public class SFileValue extends SValue {

    private String path;

    public SFileValue() {
        super();
    }

    public SFileValue(String controlId) {
        super(controlId);
    }

    protected void copyTo(SFileValue other) {
        super.copyTo(other);
        other.path = this.path;
    }

    @Override
    public SFileValue clone(String newControlId) {
        SFileValue cloned = new SFileValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    protected void addValueFieldToJSON(JSONObject jsonObject) throws JSONException {
        // A null, empty or whitespace-only path falls back to the text value, e.g. a path of " "
        // writes the text instead.
        jsonObject.put("value", StringUtils.isNotBlank(path) ? path : getTextValue());
    }
}
