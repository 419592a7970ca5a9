package com.solrafen.snappii.config.controls.dynamic;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;

/**
 * A control the app builds at run time (not in the app definition); the config builds it on
 * first use.
 */
public interface DynamicControl {
    Control getControl(Config config);
}
