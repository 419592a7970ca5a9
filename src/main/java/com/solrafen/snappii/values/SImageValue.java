/*
 * A file value with no fields of its own; clone exists so the copy keeps the SImageValue type.
 */
package com.solrafen.snappii.values;

public class SImageValue extends SFileValue {

    public SImageValue() {
        super();
    }

    public SImageValue(String controlId) {
        super(controlId);
    }

    @Override
    public SImageValue clone(String newControlId) {
        SImageValue cloned = new SImageValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
