/*
 * Turns coordinates into a static map image URL or a geocoded Address, and turns an Address into
 * one line of text. The map's base URL is read on each call, and the system property
 * snappii.staticMapUrl can replace it.
 */
package com.solrafen.snappii.utils;

import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;

import com.solrafen.snappii.SnappiiApplication;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationUtils {

    /** Base URL of the static map image service; the system property "snappii.staticMapUrl" overrides it. */
    private static final String STATIC_MAP_URL = "https://maps.googleapis.com/maps/api/staticmap";

    private LocationUtils() {
    }

    /** URL of a map image centred on the point, with a marker labelled by the control. */
    public static String getMapImageUrl(double latitude, double longitude, String controlId) {
        // Each coordinate keeps at most six fraction digits, and the same point string serves as
        // both centre and marker.
        String point = StringUtils.createFormatWithDecimalSeparator("###.######").format(latitude) + ","
                + StringUtils.createFormatWithDecimalSeparator("###.######").format(longitude);
        return Uri.parse(System.getProperty("snappii.staticMapUrl", STATIC_MAP_URL)).buildUpon()
                .appendQueryParameter("center", point)
                .appendQueryParameter("zoom", "15")
                .appendQueryParameter("size", "600x300")
                .appendQueryParameter("markers", point)
                .appendQueryParameter("id", controlId == null ? "" : controlId)
                .build().toString();
    }

    public static Address getAddressByLocation(double latitude, double longitude) throws IOException {
        Geocoder geocoder = new Geocoder(SnappiiApplication.getInstance(), Locale.getDefault());
        // Only the first match is requested; finding none becomes an IOException, the same
        // exception type the geocoder call itself declares.
        List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
        if (addresses == null || addresses.isEmpty()) {
            throw new IOException("No address found for " + latitude + "," + longitude);
        }
        return addresses.get(0);
    }

    public static String addressToString(Address address) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(address.getAddressLine(i));
        }
        return sb.toString();
    }
}
