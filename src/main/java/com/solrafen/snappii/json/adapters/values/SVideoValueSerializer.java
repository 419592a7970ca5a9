/*
 * Serializes a video answer as a two-field object holding the video location and its thumbnail,
 * filling gaps so the thumbnail field is never null.
 */
package com.solrafen.snappii.json.adapters.values;

import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.values.SVideoValue;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes {"video": path, "thumbnail": path}.
 */
public class SVideoValueSerializer extends SValueSerializerBase<SVideoValue> {

    public SVideoValueSerializer(UniversalForm formControl) {
        super(formControl);
    }

    @Override
    protected void writeValue(JsonWriter out, SVideoValue value) throws IOException {
        // A blank path (null, empty or only spaces) falls back to the text value; e.g. path "  "
        // with text "clip.mp4" writes video "clip.mp4".
        String path = StringUtils.isNotBlank(value.getPath()) ? value.getPath() : value.getTextValue();
        out.beginObject().name("video").value(path)
                .name("thumbnail").value(value.getThumbnail() != null ? value.getThumbnail() : "")
                .endObject();
    }
}
