/*
 * Converts Color to and from JSON. Every colour it writes reads back to the same value, because
 * writing always uses the eight-digit form with alpha.
 */
package com.solrafen.snappii.json.adapters.themes;

import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.config.themes.common.Color;

import java.io.IOException;

/**
 * Colours are "#RRGGBB" or "#AARRGGBB" (opaque when no alpha is given), or an ARGB number.
 * null and "" give null.
 */
public class ColorTypeAdapter extends TypeAdapter<Color> {

    @Override
    public void write(JsonWriter out, Color value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            // %08X prints the int as unsigned hex, so opaque red, -65536, is written as #FFFF0000.
            out.value(String.format("#%08X", value.getValue()));
        }
    }

    @Override
    public Color read(JsonReader in) throws IOException {
        JsonToken token = in.peek();
        if (token == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        if (token == JsonToken.NUMBER) {
            // Only the low 32 bits of the number are kept: 4294901760 (0xFFFF0000) becomes -65536.
            return new Color((int) in.nextLong());
        }
        String raw = in.nextString().trim();
        if (raw.isEmpty()) {
            return null;
        }
        String hex = raw.startsWith("#") ? raw.substring(1) : raw;
        try {
            // The text is parsed as a long because eight digits with an alpha of 80 or above
            // overflow an int. Other lengths, such as "#FFF", and text that is not hex reach the
            // exception below.
            long argb = Long.parseLong(hex, 16);
            if (hex.length() == 6) {
                return new Color((int) (0xFF000000L | argb));
            }
            if (hex.length() == 8) {
                return new Color((int) argb);
            }
        } catch (NumberFormatException ignored) {
        }
        throw new JsonParseException("Not a colour: " + raw);
    }
}
