/*
 * Holds the business chosen in a control. setBusiness sets the empty flag and uses the business
 * name as the text value, and clone makes a copy with a new control id that shares the same
 * business object.
 */
package com.solrafen.snappii.values;

import com.solrafen.snappii.config.controls.Business;

public class SBusinessValue extends SValue {

    private Business business;

    public SBusinessValue() {
        super();
    }

    public SBusinessValue(String controlId) {
        super(controlId);
    }

    protected void copyTo(SBusinessValue other) {
        super.copyTo(other);
        other.business = this.business;
    }

    @Override
    public SBusinessValue clone(String newControlId) {
        SBusinessValue cloned = new SBusinessValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }

    public Business getBusiness() {
        return business;
    }

    public void setBusiness(Business business) {
        this.business = business;
        setEmpty(business == null);
        setTextValue(business == null ? "" : business.getName());
    }
}
