/*
 * Extends the file value with a map from field id to formula text; copying and cloning give the
 * copy its own map, so later puts on one value do not show in the other.
 */
package com.solrafen.snappii.values;

import java.util.HashMap;
import java.util.Map;

/**
 * An uploaded data file (XLS) plus the values that formula fields give to datasource fields.
 */
public class SDataUploadValue extends SFileValue {

    private HashMap<String, String> formulasFields = new HashMap<>();

    public SDataUploadValue() {
        super();
    }

    public SDataUploadValue(String controlId) {
        super(controlId);
    }

    protected void copyTo(SDataUploadValue other) {
        super.copyTo(other);
        other.formulasFields = new HashMap<>(this.formulasFields);
    }

    @Override
    public SDataUploadValue clone(String newControlId) {
        SDataUploadValue cloned = new SDataUploadValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }

    /**
     * A null field id is dropped silently; a repeated id replaces the earlier text.
     */
    public void setFormulasFields(String fieldId, String text) {
        if (fieldId != null) {
            formulasFields.put(fieldId, text);
        }
    }

    /**
     * Returns the stored map itself, so changes made through it change this value.
     */
    public Map<String, String> getFormulasFields() {
        return formulasFields;
    }
}
