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
}
