package com.solrafen.snappii.json.adapters.values;

import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.values.SCodeValue;

import java.io.IOException;

/**
 * A scanned code goes out as its decoded text; the scan image is a separate upload.
 */
public class SCodeValueSerializer extends SValueSerializerBase<SCodeValue> {

    public SCodeValueSerializer(UniversalForm formControl) {
        super(formControl);
    }

    @Override
    protected void writeValue(JsonWriter out, SCodeValue value) throws IOException {
        out.value(value.getTextValue());
    }
}
