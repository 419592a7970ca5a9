/*
 * Adds the label's own keys to BaseControlTypeAdapter's reading: the base calls readControl first
 * for each key with a non-null value, and a false return passes the key on to the shared
 * attributes.
 */
package com.solrafen.snappii.json.adapters.controls;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.controls.AdvancedLabel;
import com.solrafen.snappii.config.themes.common.Color;

import java.io.IOException;

/**
 * Reads an advanced (HTML text) label: the label keys on top of the common control keys.
 */
public class AdvancedLabelTypeAdapter extends BaseControlTypeAdapter<AdvancedLabel> {

    public AdvancedLabelTypeAdapter(Gson gson) {
        super(gson);
    }

    @Override
    protected AdvancedLabel createControl() {
        return new AdvancedLabel();
    }

    @Override
    protected boolean readControl(String name, JsonReader in, AdvancedLabel label) throws IOException {
        switch (name) {
            case "text":
                label.setText(in.nextString());
                break;
            case "textAlignment":
                label.setTextAlignment(in.nextString());
                break;
            case "verticalAlign":
                label.setVerticalAlign(in.nextString());
                break;
            case "fontSize":
                // JSON numbers are read as double and narrowed to float for the label.
                label.setFontSize((float) in.nextDouble());
                break;
            case "color":
                // The colour is read through the Gson passed to the constructor, so any Color
                // adapter registered there applies. The result is then passed to Color.valueOf
                // together with the label's current colour.
                Color color = getGson().fromJson(in, Color.class);
                label.setColor(Color.valueOf(color, label.getColor()));
                break;
            case "textFieldId":
                label.setTextFieldId(FieldId.fromString(in.nextString()));
                break;
            default:
                return false;
        }
        return true;
    }
}
