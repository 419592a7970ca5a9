package com.solrafen.snappii.config;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * The design canvas: width and height in design units (a page's PDF canvas, or the app's screen
 * with its tab navigation settings).
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class CanvasSettings implements Serializable {
    private double width;
    private double height;
    private NavigationSettings navigationSettings = new NavigationSettings();
}
