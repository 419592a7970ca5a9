/*
 * Ends the loaded app from an activity; LiveAppModule finishes the activity's affinity.
 */
package com.solrafen.snappii.application;

import android.app.Activity;

public interface ExitAppBehaviour {

    void exit(Activity activity);
}
