/*
 * Tests the nearby view, whose direct children are lists by index: categories at 0, businesses at
 * 1, a map list at 2 and favourites at 3. The first test picks a category before and after a
 * location is simulated, checks the distance text in two locales, checks that recycled rows drop a
 * logo, and opens a business from the map list. The second keeps a business as a favourite and
 * removes it again in delete mode. row builds a fresh row from the adapter and reads one text
 * view, so it sees the adapter's current data rather than whatever is on screen.
 */
package com.solrafen.snappii.ui.view;

import static com.solrafen.snappii.TestUtils.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.ui.activities.MainActivity;
import com.the_mobile_app_shop.load_one_app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SNearbyViewTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private static ListView list(View nearby, int index) {
        return (ListView) ((ViewGroup) nearby).getChildAt(index);
    }

    private static String row(ListView list, int position, int textId) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(textId)).getText().toString();
    }

    /** A category lists its businesses with their distance, on the map too; a marker opens the business. */
    @Test
    public void categoryListsBusinessesByDistanceAndMarkersOpenThem() throws Exception {
        // Fine-location permission is granted before launch so the view may use the simulated
        // location later.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = launch();
        control(activity, "nearby_button").performClick();
        View nearby = waitFor(() -> control(activity, "nearby"));
        assertEquals("Cafes", row(list(nearby, 0), 1, R.id.nearby_category_name));

        // no location yet: names without distances
        list(nearby, 0).performItemClick(null, 0, 0);
        waitFor(() -> list(nearby, 1).getCount() == 2);
        assertEquals("Corner Bakery", row(list(nearby, 1), 0, R.id.nearby_item_title));

        // Enabling GPS and simulating a fix gives the view a location; picking the category again
        // reloads the businesses, and the wait holds until a distance in parentheses appears.
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.3847);
        here.setLongitude(-2.359);
        locations.simulateLocation(here);
        list(nearby, 0).performItemClick(null, 0, 0);
        waitFor(() -> row(list(nearby, 1), 0, R.id.nearby_item_title).contains("("));
        // A non-breaking space separates number and unit. Under the starting locale distances come
        // in yards and miles, and after the switch below, in metres and kilometres.
        assertEquals("Corner Bakery (438\u00A0yd)", row(list(nearby, 1), 0, R.id.nearby_item_title));
        assertEquals("Rye House (2\u00A0mi)", row(list(nearby, 1), 1, R.id.nearby_item_title));
        assertEquals("9 Kings Road, Bath", row(list(nearby, 1), 1, R.id.nearby_item_address));
        // a row that showed a logo, reused for a business without one, drops that logo
        ListView businesses = list(nearby, 1);
        // The logo for business 0 arrives later, so the wait holds until the image view has a
        // drawable.
        View logoRow = businesses.getAdapter().getView(0, null, businesses);
        ImageView logo = logoRow.findViewById(R.id.img_business_logo);
        waitFor(() -> logo.getDrawable() != null);
        // Passing logoRow as the convert view makes the adapter rebind that same ImageView for
        // business 1, the one that has no logo.
        businesses.getAdapter().getView(1, logoRow, businesses);
        assertNull(logo.getDrawable());
        // The German locale applies only to these two checks and is restored in finally, so the
        // rest of the run sees the original default.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("Corner Bakery (401\u00A0m)", row(list(nearby, 1), 0, R.id.nearby_item_title));
            assertEquals("Rye House (3\u00A0km)", row(list(nearby, 1), 1, R.id.nearby_item_title));
        } finally {
            Locale.setDefault(before);
        }

        ListView map = list(nearby, 2);
        // A map item is the business name and its description joined by a newline; clicking it
        // opens the business page, whose review list loads two reviews.
        assertEquals("Corner Bakery\nFresh bread", map.getAdapter().getItem(0));
        map.performItemClick(null, 0, 0);
        View reviews = find(form(activity, "nearby-item-wrapper"), ReviewListView.class);
        waitFor(() -> find(reviews, ListView.class).getCount() == 2);
    }

    /** Favourites: a long press keeps a business; in delete mode its remove button drops it. */
    @Test
    public void favouritesAreKeptAndDeleted() throws Exception {
        MainActivity activity = launch();
        control(activity, "nearby_button").performClick();
        View nearby = waitFor(() -> control(activity, "nearby"));
        list(nearby, 0).performItemClick(null, 0, 0);
        ListView businesses = list(nearby, 1);
        waitFor(() -> businesses.getCount() == 2);
        // A long press on business 1 keeps it as the only favourite, at position 0.
        businesses.getOnItemLongClickListener().onItemLongClick(businesses, null, 1, 1);
        ListView favorites = list(nearby, 3);
        assertEquals("9 Kings Road, Bath", row(favorites, 0, R.id.favorites_item_address));

        // Opening the favourite shows the business page; after going back, the nearby view is
        // looked up again and still holds one favourite.
        favorites.performItemClick(null, 0, 0);
        assertNotNull(form(activity, "nearby-item-wrapper"));
        activity.onBackPressed();
        View again = waitFor(() -> control(activity, "nearby"));
        ListView kept = list(again, 3);
        assertEquals(1, kept.getCount());
        View row = kept.getAdapter().getView(0, null, kept);
        // The remove button stays hidden until a long press on a favourite switches the list into
        // delete mode. A row built afterwards shows the button, and clicking it empties the list.
        assertEquals(View.GONE, row.findViewById(R.id.img_remove).getVisibility());
        kept.getOnItemLongClickListener().onItemLongClick(kept, row, 0, 0);
        row = kept.getAdapter().getView(0, null, kept);
        row.findViewById(R.id.img_remove).performClick();
        assertEquals(0, kept.getCount());
    }
}
