// Stand-in for the Google Maps map object (Play services can't run here): only the listener type the app uses.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;

public final class GoogleMap {

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }
}
