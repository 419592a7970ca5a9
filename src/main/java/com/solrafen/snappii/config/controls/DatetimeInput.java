/*
 * Holds the settings of a login or sign-up input for date and time values, read from JSON: an
 * optional format, a default value and an input theme name. The format starts as DATETIME and the
 * field id as FieldId.EMPTY until JSON or a setter changes them.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.interfaces.HasDefaultValue;

import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("serial")
public class DatetimeInput extends LoginSignUpInput implements HasFieldId, HasDefaultValue {
    private static final String TAG = DatetimeInput.class.getName();
    private DataType format = DataType.DATETIME;
    private FieldId fieldId = FieldId.EMPTY;
    private String defaultValue;
    /**
     * Set to the current time by both button constructors and set again on every setPlaceHolder
     * call.
     */
    private Calendar curDateTime;
    private String placeHolder = "";
    private String inputThemeName;

    public DatetimeInput() {
    }

    public DatetimeInput(SnappiiButton button) {
        super(button);
        curDateTime = Calendar.getInstance();
    }

    public DatetimeInput(SnappiiButton button, JsonObject json) {
        super(button, json);
        curDateTime = Calendar.getInstance();
        parseFromJson(json);
    }

    /**
     * Missing keys leave the current values alone, so format stays DATETIME and defaultValue and
     * inputThemeName stay null.
     */
    private void parseFromJson(JsonObject json) {
        JsonElement formatJson = json.get("format");
        if (formatJson != null) {
            // The format string is turned into a DataType by DataType.resolveType.
            setFormat(DataType.resolveType(formatJson.getAsString()));
        }
        if (json.get("default") != null) {
            JsonElement defaultJson = json.get("default");
            // For an array default, the first non-blank string wins. For example, ["", " ", "now"]
            // sets "now", and an array of only blanks leaves defaultValue null.
            if (defaultJson.isJsonArray()) {
                JsonArray defaultValueArray = defaultJson.getAsJsonArray();
                for (JsonElement defaultValueArrayItem : defaultValueArray) {
                    String defaultValue = defaultValueArrayItem.getAsString();
                    if (StringUtils.isNotBlank(defaultValue)) {
                        setDefaultValue(defaultValue);
                        break;
                    }
                }
            } else {
                // A non-array default is stored as is, even when it is blank.
                setDefaultValue(defaultJson.getAsString());
            }
        }
        if (json.has("inputTheme")) {
            inputThemeName = json.get("inputTheme").getAsString();
        }
    }

    public String getInputThemeName() {
        return inputThemeName;
    }

    public String getPlaceHolder() {
        return placeHolder;
    }

    public void setPlaceHolder(String placeHolder) {
        this.placeHolder = placeHolder;
        curDateTime = Calendar.getInstance();
    }

    public DataType getFormat() {
        return format;
    }

    public void setFormat(DataType format) {
        this.format = format;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
