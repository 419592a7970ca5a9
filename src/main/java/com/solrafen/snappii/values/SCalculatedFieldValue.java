/*
 * Holds a calculated field's value together with its datasource item; cloning copies the base
 * value and shares that item.
 */
package com.solrafen.snappii.values;

import com.solrafen.snappii.database.DatasourceItem;

public class SCalculatedFieldValue extends SValue {

    private DatasourceItem datasourceItem;

    public DatasourceItem getDatasourceItem() {
        return datasourceItem;
    }

    public void setDatasourceItem(DatasourceItem datasourceItem) {
        this.datasourceItem = datasourceItem;
    }

    @Override
    public SCalculatedFieldValue clone(String newControlId) {
        SCalculatedFieldValue clonedField = new SCalculatedFieldValue();

        copyTo(clonedField);

        clonedField.setControlId(newControlId);

        return clonedField;
    }

    protected final void copyTo(SCalculatedFieldValue to) {
        super.copyTo(to);

        // The item reference is shared between original and clone, not copied.
        to.datasourceItem = datasourceItem;
    }
}
