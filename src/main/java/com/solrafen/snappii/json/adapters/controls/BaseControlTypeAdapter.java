/*
 * Shared Gson reader for control objects, subclassed once per control type. A subclass creates the
 * empty control and reads its own keys. This class walks the JSON object, hands each key first to
 * the subclass and then to readBase, and skips whatever neither one claims. Keys with a null value
 * are consumed without calling either, so the control keeps its defaults. Nested values such as
 * frames, themes and user type settings are read through the Gson passed in, so the adapters
 * registered there apply; writing is refused.
 */
package com.solrafen.snappii.json.adapters.controls;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.config.UserTypeSettings;
import com.solrafen.snappii.config.controls.AdSettings;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.themes.ButtonTheme;

import java.io.IOException;
import java.util.Locale;

/**
 * Reads a control object: the subclass's own keys first (readControl), then the attributes every
 * control shares. Child controls and pages ("controls", "pages") are left to the config parser;
 * unknown keys are skipped. Controls are only read from the app definition, never written.
 */
public abstract class BaseControlTypeAdapter<T extends SnappiiButton> extends TypeAdapter<T> {
    /**
     * This is the Gson used for nested values, which subclasses reach through getGson.
     */
    private final Gson gson;

    public BaseControlTypeAdapter(Gson gson) {
        this.gson = gson;
    }

    protected Gson getGson() {
        return gson;
    }

    protected abstract T createControl();

    /**
     * Returns false when the key is not one of the control's own.
     */
    protected abstract boolean readControl(String name, JsonReader in, T control) throws IOException;

    @Override
    public void write(JsonWriter out, T value) throws IOException {
        throw new UnsupportedOperationException("Controls are read from the app definition only");
    }

    @Override
    public T read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        T control = createControl();
        in.beginObject();
        while (in.hasNext()) {
            String name = in.nextName();
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
            } else if (!readControl(name, in, control) && !readBase(name, in, control)) {
                in.skipValue();
            }
        }
        in.endObject();
        return control;
    }

    /**
     * Returns true when it consumed the value of a shared attribute. Each case must read exactly
     * one value, or the reader falls out of step with the object's keys.
     */
    private boolean readBase(String name, JsonReader in, T c) throws IOException {
        switch (name) {
            case "controlId":
                c.setControlId(in.nextString());
                break;
            case "title":
                c.setTitle(in.nextString());
                break;
            case "name":
                c.setName(in.nextString());
                break;
            case "label":
                c.setLabel(in.nextString());
                break;
            case "imageUrl":
                c.setImageUrl(in.nextString());
                break;
            case "customFontName":
                c.setCustomFontName(in.nextString());
                break;
            case "customFontStyle":
                c.setCustomFontStyle(in.nextString());
                break;
            case "controlTypeConfig":
                c.setControlTypeConfig(in.nextString());
                break;
            case "tableInputId":
                c.setTableInputId(in.nextString());
                break;
            case "linkedControlId":
                c.setLinkedControlId(in.nextString());
                break;
            case "controlViewType":
                c.setControlViewType(in.nextInt());
                break;
            case "frame":
                c.setFrame(gson.fromJson(in, SnappiiFrame.class));
                break;
            case "pdfFrame":
                c.setPdfFrame(gson.fromJson(in, SnappiiFrame.class));
                break;
            case "controlType":
                // The text is normalised by enumName before valueOf. A name with no matching
                // constant makes valueOf throw IllegalArgumentException, which ends the whole
                // read.
                c.setControlType(ControlType.valueOf(enumName(in.nextString())));
                break;
            case "controlView":
                c.setControlView(Control.ControlView.valueOf(enumName(in.nextString())));
                break;
            case "enablingFormula":
                c.setEnablingFormula(new Formula(in.nextString()));
                break;
            case "viewingFormula":
                c.setViewingFormula(new Formula(in.nextString()));
                break;
            case "sharingEnabled":
                // Gson's Boolean adapter also accepts a quoted value, which nextBoolean would
                // reject.
                c.setSharingEnabled(gson.fromJson(in, Boolean.class));
                break;
            case "autoMoveIfHidden":
                c.setAutoMoveIfHidden(gson.fromJson(in, Boolean.class));
                break;
            case "allowedUserTypes":
                c.setAllowedUserTypes(gson.fromJson(in, UserTypeSettings.class));
                break;
            case "theme":
                c.setTheme(gson.fromJson(in, ButtonTheme.class));
                break;
            case "adSettings":
                c.setAdSettings(gson.fromJson(in, AdSettings.class));
                break;
            default:
                return false;
        }
        return true;
    }

    private static String enumName(String value) {
        // Example: " push-button " trims to "push-button", then becomes "push_button" and finally
        // "PUSH_BUTTON". Locale.US keeps the upper-casing independent of the device language, so a
        // Turkish locale cannot turn i into a dotted capital I.
        return value.trim().replace(' ', '_').replace('-', '_').toUpperCase(Locale.US);
    }
}
