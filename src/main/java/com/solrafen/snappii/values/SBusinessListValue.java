/*
 * Holds a search query, kept as the value's text, and a list of businesses, and turns that list
 * into map markers for a map view. Each business becomes one red marker placed at its first
 * address. Tapping a marker's info window finds the business by name and opens it in a new form
 * pushed on the form manager. Clones share the same business list.
 */
package com.solrafen.snappii.values;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.MapView;
import com.the_mobile_app_shop.load_one_app.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * This class represents data for listView's control
 *
 */
public class SBusinessListValue extends SValue implements MapView.MapData {

    private List<Business> data;

    protected final void copyTo(SBusinessListValue other) {
        super.copyTo(other);

        // The list reference is shared, not copied, so a change to the list shows in both values.
        other.data = this.data;
    }

    public String getQuery() {
        return getTextValue();
    }

    public void setQuery(String query) {
        setTextValue(query);
    }
    
    public List<Business> getData() {
        return data;
    }

    public void setData(List<Business> data) {
        this.data = data;
    }

    @Override
    public List<MarkerOptions> getMarkerOptions() {
        List<MarkerOptions> markerOptions = new ArrayList<MarkerOptions>();

        if (data != null) {
            for (Business business : data) {
                // Only the first address of each business positions its marker.
                LatLng businessPoint = new LatLng(business.getAddresses().get(0).getLatitude(), business.getAddresses().get(0).getLongitude());

                MarkerOptions options = new MarkerOptions().position(businessPoint).title(business.getName())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_red));

                // The snippet is set only for a non-blank description, so a blank one gives an
                // info window with just the title.
                if (StringUtils.isNotBlank(business.getDescription())) {
                    options.snippet(business.getDescription());
                }

                markerOptions.add(options);
            }
        }

        return markerOptions;
    }

    @Override
    public GoogleMap.OnInfoWindowClickListener getOnInfoWindowClickListener(Context context) {
        return new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {
                Business business = null;

                if (data != null) {
                    for (Business bus : data) {
                        // Matches each business name against the marker title; the loop does not
                        // stop at a match, so with two equal names the last one wins.
                        if (bus.getName().equals(marker.getTitle())) {
                            business = bus;
                        }
                    }

                    if (business != null) {
                        // Wraps the business in a value with id "nearby-item" inside a form with
                        // id "nearby-item-wrapper", then pushes that form with the nearby-item
                        // enter navigation action.
                        SBusinessValue value = new SBusinessValue();
                        value.setControlId("nearby-item");
                        value.setBusiness(business);
                        SFormValue formValue = new SFormValue("nearby-item-wrapper");
                        formValue.addControlValue(value);
                        SnappiiApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.NEAR_BY_ITEM_ENTER);
                    }
                }
            }

        };
    }

    @Override
    public SBusinessListValue clone(String newControlId) {
        SBusinessListValue cloned = new SBusinessListValue();

        copyTo(cloned);

        cloned.setControlId(newControlId);

        return cloned;
    }
}
