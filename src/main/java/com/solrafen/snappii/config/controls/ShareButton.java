/*
 * Holds the predefined text and URL to share and the sharePredefinedOnly switch, all read from the
 * definition JSON after the shared attributes are copied from the parsed button.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

import lombok.Getter;
import lombok.Setter;

/**
 * Shares a text or link through the device share sheet.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class ShareButton extends SnappiiButton {
    private String shareText;
    private String shareUrl;
    private boolean sharePredefinedOnly;

    public ShareButton() {
    }

    public ShareButton(SnappiiButton button, JsonObject json) {
        super(button);
        ControlFields.read(json, this, ShareButton.class);
    }
}
