/*
 * Serializes a location value as an object with address, longitude, latitude and mapImage keys,
 * each written as a JSON string.
 */
package com.solrafen.snappii.json.adapters.values;

import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.values.SLocationValue;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class SLocationValueSerializer extends SValueSerializerBase<SLocationValue> {

    public SLocationValueSerializer(UniversalForm formControl) {
        super(formControl);
    }

    @Override
    protected void writeValue(JsonWriter out, SLocationValue value) throws IOException {
        // A null description becomes "", and the coordinates go out as text via String.valueOf, so
        // a longitude of 12.5 is written as the string "12.5", not as a JSON number.
        out.beginObject().name("address").value(value.getDescription() != null ? value.getDescription() : "")
                .name("longitude").value(String.valueOf(value.getLongitude()))
                .name("latitude").value(String.valueOf(value.getLatitude()));
        writeMapImageIfNeeded(out, value);
        out.endObject();
    }

    /**
     * The mapImage key is always present. It holds the path only when a map image is requested and
     * the path is non-blank; otherwise it is "", e.g. a requested image with a blank path still
     * yields "".
     */
    private void writeMapImageIfNeeded(JsonWriter out, SLocationValue value) throws IOException {
        String mapPath = "";
        if (value.isIncludeMapImage() && StringUtils.isNotBlank(value.getPath())) {
            mapPath = value.getPath();
        }
        out.name("mapImage").value(mapPath);
    }

}
