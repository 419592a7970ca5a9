package com.solrafen.snappii.values;

import java.util.List;

/**
 * Common base of values made of rows (table input and table selection).
 */
public abstract class STableValueBase extends SValue {

    public STableValueBase(String controlId) {
        super(controlId);
    }

    protected void copyTo(STableValueBase other) {
        super.copyTo(other);
    }

    public abstract void clear();

    public abstract List<SFormValue> getRows();

    public abstract void add(SFormValue newRow);

    public abstract void set(int position, SFormValue newRow);

    public abstract void remove(int position);
}
