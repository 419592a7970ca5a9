/*
 * Holds a single, process-wide location strategy. It is null until init runs, and each init
 * replaces it with a new one built on the application context. Both methods are synchronized, so a
 * strategy set on one thread is seen by readers on another.
 */
package com.solrafen.snappii.application.location;

import android.content.Context;

/**
 * Holds the location strategy of the running app.
 */
public final class LocationProvider {

    private static LocationStrategy strategy;

    private LocationProvider() {
    }

    public static synchronized void init(Context context) {
        strategy = new LocationStrategy(context.getApplicationContext());
    }

    public static synchronized LocationStrategy getStrategy() {
        return strategy;
    }
}
