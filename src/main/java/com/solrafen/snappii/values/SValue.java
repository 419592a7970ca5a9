/*
 * Holds the state every form value shares: control id, text, empty, enabled and visible flags,
 * default flag, instance key and a link to the enclosing form value. Subclasses copy state through
 * a chain of copyTo overloads that each call super first, and clone builds a new instance, copies
 * into it and then sets the new control id. toJson writes the control id and leaves the "value"
 * entry to addValueFieldToJSON, which subclasses override. The parent link is transient, so Java
 * serialization drops it.
 */
package com.solrafen.snappii.values;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Base of every form value: the control it belongs to and its text.
 */
public class SValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private String controlId;

    /**
     * Starts as an empty string, and setTextValue turns null into one, so the text is never null.
     */
    private String textValue = "";

    /**
     * Starts false, so a new value counts as filled until setEmpty(true) is called.
     */
    private boolean empty;

    private boolean enabled = true;

    private boolean visible = true;

    /** Null counts as default: the value still takes recalculated defaults. */
    private Boolean isDefault;

    /** Key of the form instance the value belongs to (filters and autofill are kept per key). */
    private String key;

    private transient SFormValue parentValue;

    public SValue() {
        this("");
    }

    public SValue(String controlId) {
        this.controlId = controlId;
    }

    protected void copyTo(SValue other) {
        other.controlId = this.controlId;
        other.textValue = this.textValue;
        other.empty = this.empty;
        other.enabled = this.enabled;
        other.visible = this.visible;
        other.isDefault = this.isDefault;
        other.key = this.key;
        // The parent is shared, not cloned, so a clone still points at the original's form value.
        other.parentValue = this.parentValue;
    }

    public SValue clone(String newControlId) {
        SValue cloned = new SValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    public String getTextValue() {
        return textValue;
    }

    public void setTextValue(String textValue) {
        this.textValue = textValue == null ? "" : textValue;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Boolean isDefault() {
        return isDefault;
    }

    /**
     * Takes a primitive, so once the flag is set it cannot be put back to null through this
     * setter.
     */
    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public SFormValue getParentValue() {
        return parentValue;
    }

    public void setParentValue(SFormValue parentValue) {
        this.parentValue = parentValue;
    }

    /** Legacy payload: {"controlId": id, "value": ...}. */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("controlId", controlId);
        addValueFieldToJSON(json);
        return json;
    }

    protected void addValueFieldToJSON(JSONObject jsonObject) throws JSONException {
        jsonObject.put("value", getTextValue());
    }

    @Override
    public String toString() {
        return getTextValue();
    }
}
