/*
 * Launches the app, opens the home tab's third page and checks the news feed list built from the
 * stub server's feed. It reads one row's title, publication date and description, rebinds that
 * same row view to an item without a description, and finally builds a feed view for an address
 * with no feed behind it to see the load end in a toast.
 */
package com.solrafen.snappii.ui.view;

import static com.solrafen.snappii.TestUtils.*;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.config.controls.RSSFeedControl;
import com.solrafen.snappii.ui.activities.MainActivity;
import com.the_mobile_app_shop.load_one_app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SRSSFeedViewTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void feedItemsShowTitleDateAndDescription() throws Exception {
        MainActivity activity = launch();
        showPage(showTab(activity, "tab_home"), 2);
        ListView feed = waitFor(() -> control(activity, "news_feed"));
        // The feed loads after the page is shown, so the test waits until all three items are
        // present before it asks the adapter for any row.
        waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getCount() == 3);
        // Position 1 is the second item, and passing null as convertView makes the adapter build a
        // fresh SRSSItemView rather than reuse one.
        SRSSItemView item = (SRSSItemView) feed.getAdapter().getView(1, null, feed);
        assertEquals("New menu", ((TextView) item.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Tue, 13 Jan 2026 09:00:00 GMT", ((TextView) item.findViewById(R.id.tv_pub_date)).getText().toString());
        assertEquals("Seasonal dishes are back.", ((TextView) item.findViewById(R.id.tv_description)).getText().toString());
        // the row reused for an item without a description shows none
        feed.getAdapter().getView(2, item, feed);
        assertEquals("", ((TextView) item.findViewById(R.id.tv_description)).getText().toString());

        // a feed address that answers nothing
        RSSFeedControl missing = new RSSFeedControl();
        missing.setFeedUrl(server.getServer().getUrl() + "content/none.xml");
        // The view that createView returns is never attached; only the failed load's visible
        // effect, the toast, is checked.
        SRSSFeedView.createView(activity, missing);
        // The toast appears only after the load has been tried, so it is polled for rather than
        // asserted at once.
        waitFor(() -> ShadowToast.showedToast("The news could not be loaded."));
    }
}
