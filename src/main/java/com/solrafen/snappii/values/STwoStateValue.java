/*
 * Adds a checked flag to the base value, with a clone that carries the flag over and a factory for
 * an empty instance.
 */
package com.solrafen.snappii.values;

public class STwoStateValue extends SValue {

    private boolean hasChecked;

    public STwoStateValue() {
        super();
    }

    public STwoStateValue(String controlId) {
        super(controlId);
    }

    protected void copyTo(STwoStateValue other) {
        super.copyTo(other);

        other.hasChecked = this.hasChecked;
    }

    @Override
    public STwoStateValue clone(String newControlId) {
        STwoStateValue cloned = new STwoStateValue();

        copyTo(cloned);

        cloned.setControlId(newControlId);

        return cloned;
    }

    /**
     * Returns an unchecked value that the base class marks as empty.
     */
    public static STwoStateValue createEmpty(){
        STwoStateValue val = new STwoStateValue();
        val.setEmpty(true);
        return val;
    }

    public boolean isChecked() {
        return hasChecked;
    }

    public void setChecked(boolean hasChecked) {
        this.hasChecked = hasChecked;
    }
}
