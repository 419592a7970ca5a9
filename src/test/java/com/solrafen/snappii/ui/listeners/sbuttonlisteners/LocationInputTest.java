/*
 * Taps the shop_location control on the order tab, with the shadow location manager giving either
 * a GPS fix or no provider. The before-method grants both location permissions, opens the page
 * that holds the control and disables the network provider, so each test only sets whether GPS is
 * on. The form's value for the control is then read back. A fix becomes latitude,longitude text
 * with a map image path, while no provider gives a toast and an empty value.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.TestUtils;
import com.solrafen.snappii.ui.activities.MainActivity;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.values.SLocationValue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocationInputTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Set afresh for each test by the before-method: the launched activity, the order tab's form,
     * and the shadow of the activity's location manager.
     */
    private MainActivity activity;
    private FormView form;
    private ShadowLocationManager locations;

    @Before
    public void openDetailsPage() throws Exception {
        // Granted before launch, so neither test has to answer a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        activity = TestUtils.launch();
        form = TestUtils.showTab(activity, "tab_order");
        TestUtils.showPage(form, 1);
        locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    /** A tap takes the device's next location fix, with its map image, as the input's value. */
    @Test
    public void currentLocationBecomesTheValue() throws Exception {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TestUtils.control(activity, "shop_location").performClick();
        // Idling after the click lets the input start listening before the fix is simulated.
        ShadowLooper.idleMainLooper();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5074);
        fix.setLongitude(-0.1278);
        locations.simulateLocation(fix);
        // A second idle lets the simulated fix reach the input and be stored as the form value.
        ShadowLooper.idleMainLooper();

        SLocationValue value = (SLocationValue) form.getValue().getValueByControlId("shop_location");
        assertEquals("51.5074,-0.1278", value.getTextValue());
        // The map path carries the coordinates URL-encoded, with the comma as %2C. The path itself
        // is the failure message.
        assertTrue(value.getPath(), value.getPath().contains("center=51.5074%2C-0.1278"));
    }

    /** With no location provider on, the user is told and the value stays empty. */
    @Test
    public void noProviderIsReported() throws Exception {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TestUtils.control(activity, "shop_location").performClick();
        ShadowLooper.idleMainLooper();
        // One idle after the click is enough for the toast; no fix is simulated.
        assertTrue(ShadowToast.showedToast("No location provider is enabled"));
        assertTrue(form.getValue().getValueByControlId("shop_location").isEmpty());
    }
}
