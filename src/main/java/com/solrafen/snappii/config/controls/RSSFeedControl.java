/*
 * Adds only feedUrl to the shared button attributes; the JSON constructor copies those from the
 * parsed button and then reads the feed URL.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

import lombok.Getter;
import lombok.Setter;

/**
 * The items of an RSS feed, read from feedUrl.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class RSSFeedControl extends SnappiiButton {
    private String feedUrl;

    public RSSFeedControl() {
    }

    public RSSFeedControl(SnappiiButton button, JsonObject json) {
        super(button);
        ControlFields.read(json, this, RSSFeedControl.class);
    }
}
