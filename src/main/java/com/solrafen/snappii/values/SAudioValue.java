/*
 * An audio file value whose clone fills a new SAudioValue through the inherited copyTo and then
 * gives it the new control id.
 */
package com.solrafen.snappii.values;

public class SAudioValue extends SFileValue {

    public SAudioValue() {
        super();
    }

    public SAudioValue(String controlId) {
        super(controlId);
    }

    @Override
    public SAudioValue clone(String newControlId) {
        SAudioValue cloned = new SAudioValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
