package com.solrafen.snappii.values;

public class SCodeValue extends SFileValue {

    public SCodeValue() {
        super();
    }

    public SCodeValue(String controlId) {
        super(controlId);
    }

    protected void copyTo(SCodeValue other) {
        super.copyTo(other);
    }

    @Override
    public SCodeValue clone(String newControlId) {
        SCodeValue cloned = new SCodeValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
