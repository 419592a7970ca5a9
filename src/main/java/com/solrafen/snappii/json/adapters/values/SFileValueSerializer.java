/*
 * Serializes a file value as a control-id entry whose value is a single string, taken from the
 * file path or, when that is blank, from the value's text.
 */
package com.solrafen.snappii.json.adapters.values;

import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.values.SFileValue;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class SFileValueSerializer extends SValueSerializerBase<SFileValue> {

    public SFileValueSerializer(UniversalForm formControl) {
        super(formControl);
    }

    @Override
    protected void writeValue(JsonWriter out, SFileValue value) throws IOException {
        String path = value.getPath();
        String textValue = value.getTextValue();
        // Blank means null, empty or whitespace only, so a path of "  " falls back to the text
        // value, while any non-blank path wins even if text is also set.
        out.value(!StringUtils.isBlank(path) ? path : textValue);
    }

}
