package com.solrafen.snappii.config.controls;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A postal address with its map position.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class Address implements Serializable {
    private String line1;
    private String line2;
    private String city;
    private String state;
    private String country;
    private String zip;
    private double latitude;
    private double longitude;

    /** The address as one line, e.g. "1 Main St, Springfield, 12345" (lists show it so). */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (String part : new String[]{line1, line2, city, state, zip, country}) {
            if (part != null && !part.trim().isEmpty()) {
                text.append(text.length() == 0 ? "" : ", ").append(part.trim());
            }
        }
        return text.toString();
    }
}
