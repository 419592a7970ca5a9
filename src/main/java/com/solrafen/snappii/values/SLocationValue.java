/*
 * Holds a location input's coordinates and address text, and builds on the image value for its map
 * image path. The text form is "latitude,longitude", formatted and parsed with a DecimalFormat
 * built from "###.######", and text that cannot be parsed resets both coordinates to zero. JSON
 * output nests the address, the coordinates as strings and, when the config control enables it,
 * the map image path. Equality and hashing use only latitude, longitude and the include-map-image
 * flag.
 */
package com.solrafen.snappii.values;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.utils.LocationUtils;

import java.text.DecimalFormat;
import java.text.ParseException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents data for location input control
 *
 */
public class SLocationValue extends SImageValue {
    private static final String TAG = SLocationValue.class.getSimpleName();

    private double longitude;

    private double latitude;

    private String description;

    private boolean includeMapImage = false;

    protected final void copyTo(SLocationValue other) {
        super.copyTo(other);

        other.latitude = this.latitude;
        other.longitude = this.longitude;
        other.description = this.description;
        other.includeMapImage = this.includeMapImage;
    }

    @Override
    protected void addValueFieldToJSON(JSONObject jsonObject) throws JSONException {
        JSONObject value = new JSONObject();
        // The nested object is attached before it is filled; the address falls back to "" and the
        // coordinates are written as strings, such as "52.5".
        jsonObject.put("value", value);

        value.put("address", getDescription() != null ? getDescription() : "");
        value.put("longitude", String.valueOf(getLongitude()));
        value.put("latitude", String.valueOf(getLatitude()));

        try {
            // Any failure here, such as a missing config or a control that is not a LocationInput,
            // is logged and leaves mapImage out of the JSON.
            LocationInput input = (LocationInput) SnappiiApplication.getConfig().getControlById(getControlId());
            String mapPath = "";

            // Uses the config control's flag, not this object's includeMapImage field; a blank
            // path is written as "".
            if (input.isIncludeMapImage()) {
                if (StringUtils.isNotBlank(getPath())) {
                    mapPath = getPath();
                }
            }

            value.put("mapImage", mapPath);
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
    }

    public SLocationValue() {
    }

    public SLocationValue(double lat, double lon, String description) {
        this.latitude = lat;
        this.longitude = lon;
        this.description = description;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }

    @Override
    public SLocationValue clone(String newControlId) {
        SLocationValue cloned = new SLocationValue();

        copyTo(cloned);

        cloned.setControlId(newControlId);

        return cloned;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SLocationValue that = (SLocationValue) o;

        // Description and path are ignored, so two values at the same point with the same flag are
        // equal; hashCode uses the same three fields to stay consistent.
        if (Double.compare(that.latitude, latitude) != 0) return false;
        if (Double.compare(that.longitude, longitude) != 0) return false;
        if (includeMapImage != that.includeMapImage) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        temp = Double.doubleToLongBits(latitude);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (includeMapImage ? 1 : 0);
        return result;
    }

    @Override
    public String getTextValue() {
        return toString();
    }

    @Override
    public void setTextValue(String value) {
        if (!StringUtils.isEmpty(value)) {
            // Needs at least two comma-separated parts, and extra parts are ignored, so
            // "10.5,20.25,x" keeps 10.5 and 20.25.
            String[] parts = value.split(",");
            if (parts.length >= 2) {
                DecimalFormat df = getDecimalFormat();
                try {
                    this.latitude = df.parse(parts[0]).doubleValue();
                    this.longitude = df.parse(parts[1]).doubleValue();
                    // Returning here skips clear(); a ParseException on either part falls through
                    // to clear(), which zeroes both coordinates.
                    return;
                } catch (ParseException e) {
                    Log.e(TAG, "Can't parse location from string", e);
                }
            }
        }

        clear();
    }

    private void clear() {
        this.longitude = 0;
        this.latitude = 0;

        // Goes to the superclass setter, since this class's setTextValue would parse "" and call
        // clear() again.
        super.setTextValue("");
    }

    @Override
    public String toString() {
        String s = "";

        // A cleared value prints as empty, and so does any point whose latitude or longitude is
        // exactly zero.
        if (this.longitude != 0 && this.latitude != 0) {
            DecimalFormat df = getDecimalFormat();
            s = df.format(latitude) + "," + df.format(longitude);
        }

        return s;
    }

    private DecimalFormat getDecimalFormat() {
        return com.solrafen.snappii.utils.StringUtils.createFormatWithDecimalSeparator("###.######");
    }

    public static SLocationValue createEmpty(){
        SLocationValue sLocationValue = new SLocationValue();
        sLocationValue.setEmpty(true);

        return sLocationValue;
    }

    public void initializeDefault() {
        // The map image URL is built from the current coordinates and control id, so set the
        // coordinates before calling this.
        String mapImageUrl = LocationUtils.getMapImageUrl(getLatitude(), getLongitude(), getControlId());
        setPath(mapImageUrl);
    }

    public boolean isIncludeMapImage() {
        return includeMapImage;
    }

    public void setIncludeMapImage(boolean includeMapImage) {
        this.includeMapImage = includeMapImage;
    }
}
