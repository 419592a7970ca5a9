package com.solrafen.snappii.ui.view.advanced.list.view;

import static com.solrafen.snappii.TestUtils.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.ui.activities.MainActivity;
import com.solrafen.snappii.ui.view.MapView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationListMapTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /** A list over rows with a location field shows their locations as markers; a marker gives directions. */
    @Test
    public void rowLocationsAreMarkersThatGiveDirections() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = launch();
        ShadowActivity started = shadowOf(activity);
        control(activity, "shops_button").performClick();
        View list = waitFor(() -> control(activity, "shop_list"));
        MapView map = waitFor(() -> find(list, MapView.class).getCount() > 0 ? find(list, MapView.class) : null);
        // the row without a location has no marker
        assertEquals(2, map.getCount());
        assertEquals("Abbey Shop", map.getAdapter().getItem(0));
        assertEquals("Corner Shop", map.getAdapter().getItem(1));

        // no device location yet: nothing to give directions from
        map.performItemClick(null, 0, 0);
        assertNull(started.getNextStartedActivity());

        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.3847);
        here.setLongitude(-2.359);
        locations.simulateLocation(here);
        // the shop on the device's longitude only is not the device's own place
        map.performItemClick(null, 0, 0);
        assertEquals("http://maps.google.com/maps?saddr=51.3847,-2.359&daddr=51.3811,-2.359",
                started.getNextStartedActivity().getDataString());
        // the shop at the device's own place gives no directions
        map.performItemClick(null, 1, 1);
        assertNull(started.getNextStartedActivity());
    }
}
