/*
 * Adds a group id to the two-state value; copyTo passes it on after the parent's fields, so a
 * clone stays in the same group.
 */
package com.solrafen.snappii.values;

/**
 * One radio button; the group's own value is looked up by groupId.
 */
public class SRadioInputValue extends STwoStateValue {

    private String groupId;

    public SRadioInputValue() {
        super();
    }

    public SRadioInputValue(String controlId) {
        super(controlId);
    }

    protected void copyTo(SRadioInputValue other) {
        super.copyTo(other);
        other.groupId = this.groupId;
    }

    @Override
    public SRadioInputValue clone(String newControlId) {
        SRadioInputValue cloned = new SRadioInputValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        // Stored as given, null included; nothing here checks that the id names an existing group.
        this.groupId = groupId;
    }
}
