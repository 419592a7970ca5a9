package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.service.geotracking.TrackingSession;

import lombok.Getter;

/**
 * Turns geotracking of its datasource on and off (TrackingService): a location every
 * {@code interval} seconds.
 */
@SuppressWarnings("serial")
@Getter
public class GeotrackingButton extends SnappiiButton {
    private int dataSourceId;
    private int interval;

    public GeotrackingButton() {
    }

    public GeotrackingButton(SnappiiButton button, JsonObject json) {
        super(button);
        ControlFields.read(json, this, GeotrackingButton.class);
    }

    public TrackingSession createSession() {
        return new TrackingSession(String.valueOf(dataSourceId), interval * 1000L);
    }
}
