/*
 * Base for value serializers. Each value becomes {"controlId": ..., <tag>: ...}, where subclasses
 * choose the tag and write its content, and a null value becomes JSON null.
 */
package com.solrafen.snappii.json.adapters.values;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.values.SValue;

import java.io.IOException;

public abstract class SValueSerializerBase<T extends SValue> extends TypeAdapter<T> {

    /**
     * Form definition kept for subclasses that need it.
     */
    protected final UniversalForm formControl;

    public SValueSerializerBase(UniversalForm formControl) {
        this.formControl = formControl;
    }

    @Override
    public void write(JsonWriter out, T value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            // The tag's name is written here, before writeValue runs, so writeValue must emit
            // exactly one JSON value or the object is left malformed.
            out.beginObject().name("controlId").value(value.getControlId()).name(getValueTag(value));
            writeValue(out, value);
            out.endObject();
        }
    }

    /**
     * Default key for the content; subclasses may override it per value.
     */
    protected String getValueTag(T value) {
        return "value";
    }

    @Override
    public T read(JsonReader in) throws IOException {
        return null;
    }

    protected abstract void writeValue(JsonWriter out, T value) throws IOException;
}
