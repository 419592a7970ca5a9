/*
 * Fallback serializer for a plain value: it writes the value's text as one JSON string and uses
 * the form control only to hand it to the base.
 */
package com.solrafen.snappii.json.adapters.values;

import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.values.SValue;

import java.io.IOException;

public class SValueSerializer extends SValueSerializerBase<SValue> {

    public SValueSerializer(UniversalForm formControl) {
        super(formControl);
    }

    @Override
    protected void writeValue(JsonWriter out, SValue value) throws IOException {
        out.value(value.getTextValue());
    }
}
