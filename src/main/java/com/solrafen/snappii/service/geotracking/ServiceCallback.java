package com.solrafen.snappii.service.geotracking;

import android.location.Location;

/**
 * Told each location recorded for the datasource it was added for.
 */
public interface ServiceCallback {

    void onLocationChanged(String dataSourceId, Location location);
}
