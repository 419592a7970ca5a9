/*
 * Gson adapter that maps NavigationSettings to and from a JSON object holding only navigationType.
 * Reading tolerates null values and extra keys; writing emits just that one key.
 */
package com.solrafen.snappii.json.adapters.common;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.config.NavigationSettings;

import java.io.IOException;

/**
 * Reads navigationType, given as a number or a numeric string; other keys are skipped.
 */
public class NavigationSettingsTypeAdapter extends TypeAdapter<NavigationSettings> {

    @Override
    public void write(JsonWriter out, NavigationSettings value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        out.beginObject();
        out.name("navigationType").value(value.getNavigationType());
        out.endObject();
    }

    @Override
    public NavigationSettings read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        NavigationSettings settings = new NavigationSettings();
        in.beginObject();
        while (in.hasNext()) {
            String name = in.nextName();
            // A null value is consumed and ignored, so the settings keep their own default for
            // that key.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
            } else if ("navigationType".equals(name)) {
                // JsonReader.nextInt also parses a quoted number such as "2", but it throws on a
                // value that is not a whole int, such as 1.5.
                settings.setNavigationType(in.nextInt());
            } else {
                in.skipValue();
            }
        }
        in.endObject();
        return settings;
    }
}
