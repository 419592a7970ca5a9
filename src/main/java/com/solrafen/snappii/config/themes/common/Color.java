package com.solrafen.snappii.config.themes.common;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A colour of the app definition as an ARGB int (the form android.graphics.Color uses).
 */
@SuppressWarnings("serial")
public class Color implements Serializable {
    private final int value;

    @JsonCreator
    public Color(@JsonProperty("value") int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The value of a colour that may be unset.
     */
    public static int valueOf(Color color, int fallback) {
        return color != null ? color.getValue() : fallback;
    }
}
