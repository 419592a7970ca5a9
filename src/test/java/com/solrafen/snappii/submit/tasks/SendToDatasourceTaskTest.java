/*
 * Submits a bill form with one text field and two table inputs. It then checks how the resulting
 * rows spread over the server's data sources 10, 11, 12 and 13 and how they are linked by the
 * bill's id. addRow builds row values directly into a table input, without going through the row
 * form UI. After the first submit, the test reopens the record from the bills list twice. A long
 * press and the first menu item open it for editing, and a plain tap opens its detail form, where
 * a line is added. Both times the test checks that the bill's id stays the same and reaches the
 * new line.
 */
package com.solrafen.snappii.submit.tasks;

import static com.solrafen.snappii.TestUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.TestUtils;
import com.solrafen.snappii.stubserver.StubCommands;
import com.solrafen.snappii.ui.activities.MainActivity;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.SValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The record goes to its datasource, then its table rows to the child datasources, linked to it. */
@RunWith(RobolectricTestRunner.class)
public class SendToDatasourceTaskTest {
    /**
     * JUnit builds a fresh rule for each test, so the row lists start from what the server holds
     * at the start.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    /** A row as the table input's row form returns it. */
    private static void addRow(FormView form, String tableId, String cellId, String text) {
        SFormValue row = new SFormValue(tableId);
        SValue cell = new SValue(cellId);
        cell.setTextValue(text);
        cell.setEmpty(false);
        row.addControlValue(cell);
        ((STableInputValue) form.getValue().getValueByControlId(tableId)).add(row);
    }

    @Test
    public void recordAndItsChildAndManyToManyRowsLandLinked() throws Exception {
        MainActivity activity = launch();
        showTab(activity, "tab_pay");
        control(activity, "bill_button").performClick();
        FormView bill = form(activity, "bill_form");
        find(control(activity, "bill_customer"), EditText.class).setText("Ann");
        addRow(bill, "bill_lines", "line_item", "Bread");
        addRow(bill, "bill_lines", "line_item", "Milk");
        addRow(bill, "bill_tags", "tag_name", "urgent");
        send(activity);

        final StubCommands server = this.server.getServer().getCommands();
        // Waits for both child data sources to be filled before reading anything, since the rows
        // arrive on the server after send returns.
        waitFor(() -> server.getRows(11).size() == 2 && server.getRows(13).size() == 1);
        JsonArray bills = server.getRows(10);
        assertEquals(1, bills.size());
        JsonObject record = bills.get(0).getAsJsonObject();
        assertEquals("Ann", record.get("customer").getAsString());
        // the relationships are declared on the children: the record still gets the id they link to
        assertTrue(record.toString(), record.has("billId"));
        // billId is the key that the line rows and the link row are compared against below.
        String billId = record.get("billId").getAsString();
        JsonArray lines = server.getRows(11);
        assertEquals("Bread", lines.get(0).getAsJsonObject().get("item").getAsString());
        assertEquals("Milk", lines.get(1).getAsJsonObject().get("item").getAsString());
        assertEquals(billId, lines.get(0).getAsJsonObject().get("billId").getAsString());
        assertEquals(billId, lines.get(1).getAsJsonObject().get("billId").getAsString());
        JsonObject tag = server.getRows(13).get(0).getAsJsonObject();
        assertEquals("urgent", tag.get("tag").getAsString());
        // Data source 12 holds the many-to-many link: currentId points at the bill, and relatedId
        // points at the tag row in data source 13.
        JsonObject link = server.getRows(12).get(0).getAsJsonObject();
        assertEquals(billId, link.get("currentId").getAsString());
        assertEquals(tag.get("tagId").getAsString(), link.get("relatedId").getAsString());

        // From the bills list: the edited record keeps its id, so its rows stay linked, and a row
        // added under it (from its detail form) carries that id
        activity.onBackPressed();
        // After going back, the bills button may not exist yet, so waitFor returns it as soon as
        // control finds it.
        waitFor(() -> TestUtils.<View>control(activity, "bills_button")).performClick();
        ListView list = bills(activity);
        // A long press on the only row opens a dialog, and its item 0 leads to the edit form.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        form(activity, "bill_edit");
        find(control(activity, "bill_edit_customer"), EditText.class).setText("Bob");
        send(activity);
        waitFor(() -> server.getRows(10).toString().contains("Bob"));
        // The single bill row now reads Bob but keeps its billId, so the earlier lines and the
        // link still match it.
        assertEquals(billId, server.getRows(10).get(0).getAsJsonObject().get("billId").getAsString());
        activity.onBackPressed();
        list = bills(activity);
        // A plain tap on the same row opens the detail form instead of the edit choice.
        list.getOnItemClickListener().onItemClick(list, null, 0, 0);
        form(activity, "bill_detail");
        control(activity, "bill_add_line").performClick();
        waitFor(() -> server.getRows(11).size() == 3);
        // The third line row is the one the detail form's button added.
        assertEquals(billId, server.getRows(11).get(2).getAsJsonObject().get("billId").getAsString());
    }

    /**
     * Polls until the bill list is shown with an adapter holding exactly one row, and returns null
     * otherwise so that waitFor keeps retrying. Requiring exactly one row also checks that the
     * edit did not create a second record.
     */
    private static ListView bills(MainActivity activity) throws Exception {
        return waitFor(() -> {
            ListView shown = find(control(activity, "bill_list"), ListView.class);
            return shown != null && shown.getAdapter() != null && shown.getAdapter().getCount() == 1 ? shown : null;
        });
    }
}
