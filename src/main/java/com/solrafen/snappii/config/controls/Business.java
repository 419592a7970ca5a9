package com.solrafen.snappii.config.controls;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A business of the nearby list, with its addresses.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class Business implements Serializable {
    private String id;
    private String name;
    private String description;
    /** "" when the server gives none: the nearby list then shows its own icon. */
    private String logo = "";
    private String url;
    /**
     * Kilometres from the device, set when the nearby list is loaded.
     */
    private double distance;
    private List<Address> addresses = new ArrayList<>();

    /**
     * The business as JSON, the form the favourites keep it in.
     */
    public String getJson() {
        return new Gson().toJson(this);
    }
}
