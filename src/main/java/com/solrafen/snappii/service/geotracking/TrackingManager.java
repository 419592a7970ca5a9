/*
 * Starts and stops a location listener for each tracked datasource, with at most one per
 * datasource id, and tells an optional Listener when the first session starts and the last one
 * stops. Fixes arrive on the looper given at construction. Each fix goes to TrackingSynchronizer
 * for storage and then to the callbacks registered for that datasource. Callbacks are kept apart
 * from sessions, so a callback can be registered before start() and stays registered after stop().
 * Every public method is synchronized on the manager, so one lock guards sessions, callbacks and
 * the listener.
 */
package com.solrafen.snappii.service.geotracking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Records the device location for each tracked datasource: one location listener per session on
 * the given looper, each fix stored for upload and passed to the session's callbacks.
 */
public class TrackingManager {

    private static final String TAG = TrackingManager.class.getSimpleName();

    /**
     * onStart fires when the number of sessions goes from 0 to 1, and onStop when it goes back to
     * 0.
     */
    public interface Listener {
        void onStart();

        void onStop();
    }

    private final Context context;
    private final Looper looper;
    private final LocationManager locationManager;
    /**
     * Maps each datasource id to the listener registered with LocationManager, which stop() needs
     * in order to call removeUpdates.
     */
    private final Map<String, LocationListener> sessions = new HashMap<>();
    private final Map<String, Set<ServiceCallback>> callbacks = new HashMap<>();
    private Listener listener;

    public TrackingManager(Context context, Looper looper) {
        this.context = context;
        this.looper = looper;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Only one listener is kept, and a new one replaces the previous one.
     */
    public synchronized void addListener(Listener listener) {
        this.listener = listener;
    }

    public synchronized void removeListener() {
        this.listener = null;
    }

    @SuppressLint("MissingPermission")
    public synchronized void start(TrackingSession session) {
        final String dataSourceId = session.getDataSourceId();
        // A second start for an id that is already tracked is ignored, even if its interval
        // differs, so the first session's interval stays in force.
        if (sessions.containsKey(dataSourceId)) {
            return;
        }
        // The provider is chosen once at start: GPS if it is enabled, otherwise network. A later
        // change in GPS state does not switch the session.
        String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                onLocation(dataSourceId, location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            // A minimum distance of 0 means updates are limited only by the session interval.
            // Passing the looper makes onLocationChanged run on that looper's thread.
            locationManager.requestLocationUpdates(provider, session.getIntervalMillis(), 0, locationListener, looper);
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Tracking can't start", e);
            return;
        }
        sessions.put(dataSourceId, locationListener);
        // The size is 1 right after this put only when no other session was running, so onStart
        // fires only for the first one.
        if (sessions.size() == 1 && listener != null) {
            listener.onStart();
        }
    }

    public synchronized void stop(String dataSourceId) {
        // remove() returns null for an id that is not tracked, so stopping an unknown id does
        // nothing.
        LocationListener locationListener = sessions.remove(dataSourceId);
        if (locationListener == null) {
            return;
        }
        locationManager.removeUpdates(locationListener);
        if (sessions.isEmpty() && listener != null) {
            listener.onStop();
        }
    }

    public synchronized boolean isTracked(String dataSourceId) {
        return sessions.containsKey(dataSourceId);
    }

    public synchronized void addCallback(String dataSourceId, ServiceCallback callback) {
        Set<ServiceCallback> set = callbacks.get(dataSourceId);
        if (set == null) {
            set = new HashSet<>();
            callbacks.put(dataSourceId, set);
        }
        set.add(callback);
    }

    public synchronized void removeCallback(String dataSourceId, ServiceCallback callback) {
        Set<ServiceCallback> set = callbacks.get(dataSourceId);
        if (set != null) {
            set.remove(callback);
        }
    }

    /**
     * Unregisters every location listener and drops all sessions and callbacks. The Listener is
     * not told onStop here.
     */
    public synchronized void destroy() {
        for (LocationListener locationListener : sessions.values()) {
            locationManager.removeUpdates(locationListener);
        }
        sessions.clear();
        callbacks.clear();
    }

    /**
     * Runs on the looper thread and waits for the manager's lock. The point is stored before the
     * callbacks are told, so a callback that triggers an upload finds the new point already in the
     * file.
     */
    private synchronized void onLocation(String dataSourceId, Location location) {
        TrackingSynchronizer.get().addLocation(context, dataSourceId, location);
        Set<ServiceCallback> set = callbacks.get(dataSourceId);
        if (set != null) {
            for (ServiceCallback callback : set) {
                callback.onLocationChanged(dataSourceId, location);
            }
        }
    }
}
