/*
 * Base for table value serializers: it keeps the Gson it is given beside the form control, so
 * subclasses can write each cell with the calling Gson's adapters.
 */
package com.solrafen.snappii.json.adapters.values;

import com.google.gson.Gson;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.values.STableValueBase;

/**
 * Table serializers write their cells through the calling Gson.
 */
public abstract class STableValueBaseSerializer<T extends STableValueBase> extends SValueSerializerBase<T> {

    protected final Gson gson;

    public STableValueBaseSerializer(UniversalForm formControl, Gson gson) {
        super(formControl);
        this.gson = gson;
    }
}
