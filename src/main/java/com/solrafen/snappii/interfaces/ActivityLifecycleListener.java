/*
 * Callback for an activity's pause and resume, for objects that follow it.
 */
package com.solrafen.snappii.interfaces;

public interface ActivityLifecycleListener {
    void onPause();

    void onResume();
}
