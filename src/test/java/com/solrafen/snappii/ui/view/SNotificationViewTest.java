/*
 * Tests the deals list: it loads two deals from the stub server, a tapped row opens that deal in
 * the form, and when the server no longer answers, the list shows its empty text instead of rows.
 */
package com.solrafen.snappii.ui.view;

import static com.solrafen.snappii.TestUtils.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.ui.activities.MainActivity;
import com.solrafen.snappii.ui.view.form.FormView;
import com.the_mobile_app_shop.load_one_app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SNotificationViewTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void dealsListOpensTheTappedDealAndTellsWhenNoneCome() throws Exception {
        MainActivity activity = launch();
        control(activity, "deals_button").performClick();
        View deals = waitFor(() -> control(activity, "deals_list"));
        ListView list = find(deals, ListView.class);
        waitFor(() -> list.getCount() == 2);
        // Row 1 is built directly from the adapter to read the deal's text.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Free delivery on orders over 30", find(row, TextView.class).getText().toString());

        list.performItemClick(row, 1, 1);
        FormView deal = form(activity, "deals_list");
        assertEquals("Free delivery on orders over 30",
                find(findControl(deal, "notification-item"), TextView.class).getText().toString());

        // no answer from the server: the "no offers" text instead of a list
        server.getServer().stop();
        activity.onBackPressed();
        View again = waitFor(() -> {
            View v = control(activity, "deals_list");
            return v != null && v.findViewById(R.id.empty_text).getVisibility() == View.VISIBLE ? v : null;
        });
        assertEquals("No offers currently available.", ((TextView) again.findViewById(R.id.empty_text)).getText().toString());
    }
}
