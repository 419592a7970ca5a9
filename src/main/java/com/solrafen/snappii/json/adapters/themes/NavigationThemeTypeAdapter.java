/*
 * Gson adapter for NavigationTheme that reads and writes three colours and a font name. The
 * colours are delegated to the Color adapter of the Gson given in the constructor, so they share
 * its text format. Reading starts from a new NavigationTheme and sets only the keys that are
 * present.
 */
package com.solrafen.snappii.json.adapters.themes;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.config.themes.NavigationTheme;
import com.solrafen.snappii.config.themes.common.Color;

import java.io.IOException;

/**
 * Reads the tab bar theme; its colours go through the config Gson's colour adapter. Unknown keys
 * are skipped.
 */
public class NavigationThemeTypeAdapter extends TypeAdapter<NavigationTheme> {
    private final Gson gson;

    public NavigationThemeTypeAdapter(Gson gson) {
        this.gson = gson;
    }

    @Override
    public void write(JsonWriter out, NavigationTheme value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        out.beginObject();
        out.name("backgroundColor");
        // Each key is always named whatever its value, and the Color adapter decides how a null
        // colour is written.
        gson.toJson(value.getBackgroundColor(), Color.class, out);
        out.name("selectedColor");
        gson.toJson(value.getSelectedColor(), Color.class, out);
        out.name("defaultColor");
        gson.toJson(value.getDefaultColor(), Color.class, out);
        out.name("font").value(value.getFont());
        out.endObject();
    }

    @Override
    public NavigationTheme read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        NavigationTheme theme = new NavigationTheme();
        in.beginObject();
        while (in.hasNext()) {
            // This adapter has no separate null check, unlike the other adapters here: a null
            // value goes to Gson, whose String adapter, or a Color adapter that returns null on
            // null as ColorTypeAdapter does, sets the field to null instead of keeping its
            // default.
            switch (in.nextName()) {
                case "backgroundColor":
                    theme.setBackgroundColor(gson.fromJson(in, Color.class));
                    break;
                case "selectedColor":
                    theme.setSelectedColor(gson.fromJson(in, Color.class));
                    break;
                case "defaultColor":
                    theme.setDefaultColor(gson.fromJson(in, Color.class));
                    break;
                case "font":
                    theme.setFont(gson.fromJson(in, String.class));
                    break;
                default:
                    in.skipValue();
            }
        }
        in.endObject();
        return theme;
    }
}
