/*
 * Drives the address input end to end through its list form and its add form. The test then checks
 * both the row stored on the stub server and the text the input shows. Every step that loads data
 * or talks to the server is followed by settle, so the results posted back to the main thread have
 * arrived before the next lookup. Lists and forms are looked up again after each navigation,
 * because earlier references may belong to views that have since been replaced.
 */
package com.solrafen.snappii.ui.view;

import static com.solrafen.snappii.TestUtils.*;
import static org.junit.Assert.*;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.ui.activities.MainActivity;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedListView;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.values.SAddressInputValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The signed-in user adds an address to datasource -4 from the list and picks it for the address input. */
@RunWith(RobolectricTestRunner.class)
public class SAddressInputViewTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Forty rounds of idling the main looper with 50 ms sleeps, about 2000 ms of waiting in all,
     * with each idle running whatever work has been posted so far.
     */
    private static void settle() throws Exception {
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    @Test
    public void addedAddressIsSavedForTheUserAndPickedFromTheList() throws Exception {
        MainActivity activity = launch();
        logIn(activity, "demo@example.com", "demo1234");
        showPage(showTab(activity, "tab_order"), 1);
        SAddressInputView input = control(activity, "delivery_address");
        // Before an address is picked, the input shows its placeholder text.
        assertEquals("Choose an address", shown(input));
        find(input, Button.class).performClick();
        SAdvancedListView list = find(form(activity, "delivery_address_address_list"), SAdvancedListView.class);
        settle();
        ListView rows = find(list, ListView.class);
        // The list starts with no rows and shows its empty view with the no-addresses text.
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals("No saved addresses", ((TextView) rows.getEmptyView()).getText().toString());

        find(list, Button.class).performClick();
        form(activity, "delivery_address_add");
        // Sending the add form with every field blank brings up the required-fields message.
        send(activity);
        settle();
        assertEquals("Please fill in all required fields", dialogMessage());
        String[][] fields = {{"Line1", "1 Main St"}, {"City", "Springfield"}, {"State", "IL"}, {"Country", "US"}, {"Zip", "62701"}};
        for (String[] field : fields) {
            find(control(activity, "delivery_address_add_" + field[0]), EditText.class).setText(field[1]);
        }
        send(activity);
        settle();
        // The first stored row for the datasource carries the signed-in user's id as a string in
        // snappii_userid.
        JsonObject saved = server.getServer().getCommands().getRows(-4).get(0).getAsJsonObject();
        assertEquals(String.valueOf(SnappiiApplication.getInstance().getUserInfo().getID()), saved.get("snappii_userid").getAsString());

        // Going back returns to the address list, which is found again and now has one row.
        activity.onBackPressed();
        settle();
        rows = find(form(activity, "delivery_address_address_list"), ListView.class);
        settle();
        assertEquals(1, rows.getAdapter().getCount());
        // Clicking row 0 picks the address and returns to the order form.
        rows.getOnItemClickListener().onItemClick(rows, null, 0, 0);
        FormView order = form(activity, "order_form");
        settle();
        SAddressInputValue value = (SAddressInputValue) order.getValue().getValueByControlId("delivery_address");
        assertEquals("Springfield", value.getAddress().getCity());
        // With the page shown again, the input's text joins line, city, state, zip and country, in
        // that order, with commas.
        showPage(order, 1);
        input = control(activity, "delivery_address");
        assertEquals("1 Main St, Springfield, IL, 62701, US", shown(input));

        // a long press deletes the saved address, on the server too
        find(input, Button.class).performClick();
        rows = find(form(activity, "delivery_address_address_list"), ListView.class);
        settle();
        // A long press opens a choice dialog, and item 1 deletes the address, which also empties
        // the server's rows for the datasource.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle();
        assertTrue(server.getServer().getCommands().getRows(-4).isEmpty());
    }

    /**
     * Reads the address text from the first child of the input's second child, so it depends on
     * that layout order.
     */
    private static String shown(SAddressInputView input) {
        return ((TextView) ((android.view.ViewGroup) input.getChildAt(1)).getChildAt(0)).getText().toString();
    }
}
