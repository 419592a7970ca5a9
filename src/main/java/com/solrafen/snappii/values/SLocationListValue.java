/*
 * Holds a list of location values for a map view and builds one red marker per location, titled
 * with its description. Tapping a marker's info window asks for Google Maps directions from the
 * device's current location to the marker through a view intent. Clones share the same location
 * list.
 */
package com.solrafen.snappii.values;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.ui.view.MapView;
import com.the_mobile_app_shop.load_one_app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents data for listView's control
 *
 */
public class SLocationListValue extends SValue implements MapView.MapData {

    private List<SLocationValue> data;

    protected final void copyTo(SLocationListValue other) {
        super.copyTo(other);

        // Shares the list reference rather than copying it.
        other.data = this.data;
    }

    public SLocationListValue() {
        super();
    }

    public SLocationListValue(String controlId) {
        super(controlId);
    }

    public List<SLocationValue> getData() {
        return data;
    }

    public void setData(List<SLocationValue> data) {
        this.data = data;
    }

    @Override
    public SLocationListValue clone(String newControlId) {
        SLocationListValue cloned = new SLocationListValue();

        copyTo(cloned);

        cloned.setControlId(newControlId);

        return cloned;
    }

    @Override
    public List<MarkerOptions> getMarkerOptions() {
        List<MarkerOptions> markerOptions = new ArrayList<MarkerOptions>();

        if (data != null) {
            for (SLocationValue location : data) {

                MarkerOptions options = new MarkerOptions().position(location.toLatLng()).title(location.getDescription())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_red));

                markerOptions.add(options);
            }
        }

        return markerOptions;
    }

    @Override
    public GoogleMap.OnInfoWindowClickListener getOnInfoWindowClickListener(final Context context) {

        return new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {
                // Nothing happens while the app has no current location.
                Location location = SnappiiApplication.getInstance().getLocation();

                if (location != null) {
                    // Uses exact double equality: a marker at the very same coordinates as the
                    // device counts as the user's own position and opens nothing.
                    boolean isMyLocation = (location.getLatitude() == marker.getPosition().latitude) && (location.getLongitude() == marker.getPosition().longitude);

                    if (!isMyLocation) {
                        String saddr = location.getLatitude() + "," + location.getLongitude();
                        String daddr = marker.getPosition().latitude + "," + marker.getPosition().longitude;
                        // Builds a directions URL with start saddr and destination daddr, each
                        // "lat,lng"; a device at 10.5,20.25 and a marker at 11.0,21.0 give
                        // saddr=10.5,20.25 and daddr=11.0,21.0.
                        String uriString = "http://maps.google.com/maps?saddr=" + saddr + "&daddr=" + daddr;

                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uriString));
                        context.startActivity(intent);
                    }
                }
            }

        };
    }
}
