/*
 * Lets a control report how its image is scaled in an ImageView.
 */
package com.solrafen.snappii.config.controls;

import android.widget.ImageView;

public interface Scalable {
    ImageView.ScaleType getImageScaleType();
}
