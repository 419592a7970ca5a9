/*
 * Lets a caller ask whether a datasource is being tracked and register or remove a callback for
 * that datasource's location fixes.
 */
package com.solrafen.snappii.service.geotracking;

public interface TrackingClient {

    boolean isTracked(String dataSourceId);

    void addCallback(ServiceCallback callback, String dataSourceId);

    void removeCallback(ServiceCallback callback, String dataSourceId);
}
