package com.solrafen.snappii.config.controls;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Ad banner settings of a control.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class AdSettings implements Serializable {
    private boolean showBanner;
    private String bannerPosition;
}
