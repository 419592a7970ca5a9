/*
 * Turns a checkbox value into JSON by writing its yes value when checked and its no value
 * otherwise, so the output is whatever the value defines for each state.
 */
package com.solrafen.snappii.json.adapters.values;

import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.values.SBooleanValue;

import java.io.IOException;

public class SBooleanValueSerializer extends SValueSerializerBase<SBooleanValue> {

    public SBooleanValueSerializer(UniversalForm formControl) {
        super(formControl);
    }

    @Override
    protected void writeValue(JsonWriter out, SBooleanValue value) throws IOException {
        out.value(value.isChecked() ? value.getYesValue() : value.getNoValue());
    }
}
