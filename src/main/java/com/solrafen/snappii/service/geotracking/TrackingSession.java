/*
 * Describes one tracking request, made of a datasource id and the interval between fixes, and
 * carries it in an intent under EXTRA. Callers check with hasResult() and then read it with
 * extractResult().
 */
package com.solrafen.snappii.service.geotracking;

import android.content.Intent;

import java.io.Serializable;

/**
 * A request to track the device for a datasource: how often a location is recorded.
 */
public class TrackingSession implements Serializable {

    /**
     * Intent extra key under which the serialized session is stored.
     */
    public static final String EXTRA = "TRACKING_SESSION";

    private final String dataSourceId;
    /**
     * Passed to requestLocationUpdates as the minimum time between updates, in milliseconds.
     */
    private final long intervalMillis;

    public TrackingSession(String dataSourceId, long intervalMillis) {
        this.dataSourceId = dataSourceId;
        this.intervalMillis = intervalMillis;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    /**
     * Returns false for a null intent, for a missing extra, and for an extra of another type.
     */
    public static boolean hasResult(Intent intent) {
        return intent != null && intent.getSerializableExtra(EXTRA) instanceof TrackingSession;
    }

    /**
     * Casts without checking, so a caller should call hasResult() first. An extra of another type
     * would throw ClassCastException here.
     */
    public static TrackingSession extractResult(Intent intent) {
        return (TrackingSession) intent.getSerializableExtra(EXTRA);
    }
}
