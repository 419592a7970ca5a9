package com.solrafen.snappii.ui.view;

import static com.solrafen.snappii.TestUtils.launch;
import static org.junit.Assert.assertEquals;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.config.controls.Address;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.ui.activities.MainActivity;
import com.solrafen.snappii.values.SBusinessListValue;
import com.solrafen.snappii.values.SBusinessValue;
import com.solrafen.snappii.values.SFormValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private static Business business(String name, String description) {
        Business business = new Business();
        business.setName(name);
        business.setDescription(description);
        Address address = new Address();
        address.setLatitude(51.5);
        address.setLongitude(-0.12);
        business.getAddresses().add(address);
        return business;
    }

    @Test
    public void businessMarkersOpenTheTappedBusiness() throws Exception {
        MainActivity activity = launch();
        SBusinessListValue value = new SBusinessListValue();
        value.setData(Arrays.asList(business("Corner Bakery", "Fresh bread"), business("Fish Shop", null)));
        MapView map = new MapView(activity);
        map.setValue(value);
        assertEquals("Corner Bakery\nFresh bread", map.getAdapter().getItem(0));
        assertEquals("Fish Shop", map.getAdapter().getItem(1));

        map.performItemClick(null, 1, 1);
        SFormValue opened = SnappiiApplication.getFormManager().getCurrentFormValue();
        assertEquals("nearby-item-wrapper", opened.getControlId());
        assertEquals("Fish Shop", ((SBusinessValue) opened.getValueByControlId("nearby-item")).getBusiness().getName());
    }
}
