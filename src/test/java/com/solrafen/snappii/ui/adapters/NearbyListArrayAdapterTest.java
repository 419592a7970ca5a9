package com.solrafen.snappii.ui.adapters;

import static com.solrafen.snappii.TestUtils.launch;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.config.controls.Address;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.ui.activities.MainActivity;
import com.the_mobile_app_shop.load_one_app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NearbyListArrayAdapterTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private static Business at(double km) {
        Business business = new Business();
        business.setName("Bakery");
        business.setDistance(km);
        business.setLogo("");
        Address address = new Address();
        address.setLine1("1 Mill Lane");
        address.setCity("Bath");
        business.getAddresses().add(address);
        return business;
    }

    private static String[] titles(MainActivity activity, Locale locale) {
        Locale.setDefault(locale);
        NearbyListArrayAdapter adapter = new NearbyListArrayAdapter(activity, Arrays.asList(at(0.4), at(3.6)));
        ListView parent = new ListView(activity);
        String[] titles = new String[2];
        for (int i = 0; i < 2; i++) {
            android.view.View row = adapter.getView(i, null, parent);
            titles[i] = ((TextView) row.findViewById(R.id.nearby_item_title)).getText().toString();
            assertEquals("1 Mill Lane, Bath", ((TextView) row.findViewById(R.id.nearby_item_address)).getText().toString());
        }
        return titles;
    }

    @Test
    public void distancesAreInKilometresOrInMilesByCountry() throws Exception {
        MainActivity activity = launch();
        Locale before = Locale.getDefault();
        try {
            assertEquals(Arrays.asList("Bakery (400\u00A0m)", "Bakery (4\u00A0km)"), Arrays.asList(titles(activity, Locale.GERMANY)));
            assertEquals(Arrays.asList("Bakery (437\u00A0yd)", "Bakery (2\u00A0mi)"), Arrays.asList(titles(activity, Locale.US)));
        } finally {
            Locale.setDefault(before);
        }
    }
}
