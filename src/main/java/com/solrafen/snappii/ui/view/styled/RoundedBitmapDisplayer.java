package com.solrafen.snappii.ui.view.styled;

/**
 * Shows images with rounded corners (Universal Image Loader's displayer, corner radius in px).
 */
public class RoundedBitmapDisplayer extends com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer {

    public RoundedBitmapDisplayer(int cornerRadiusPixels) {
        super(cornerRadiusPixels);
    }
}
