/*
 * Drives a form with a table input through its UI. Rows are typed into the table's own row form
 * and committed by pressing back, then read back from the parent form's value and its JSON
 * serialization. Rows can also come from a data source through table selections, which either fill
 * the table or map one row into a single input. The helpers work in pairs: openSelection opens a
 * selection and waits for its rows, and pick checks rows, runs Done and waits for the parent form
 * again. Every step that changes values idles the main looper before anything is read.
 */
package com.solrafen.snappii.ui.view;

import static com.solrafen.snappii.TestUtils.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.GsonBuilder;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.json.factories.SValueToJsonFactory;
import com.solrafen.snappii.ui.activities.MainActivity;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.SValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** A table input's rows added and edited in its row form, and rows picked from a data source. */
@RunWith(RobolectricTestRunner.class)
public class TableInputsTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Pushing the form's value onto the form manager makes the app show that form; the form helper
     * then returns its FormView.
     */
    private static FormView openLinesForm(Activity activity) throws Exception {
        SnappiiApplication.getFormManager().pushForm(new SFormValue("lines_form"));
        return form(activity, "lines_form");
    }

    /**
     * The one-second idle lets any update the input posts after a text change run before the next
     * step reads the form's value.
     */
    private static void type(Activity activity, String controlId, String text) throws Exception {
        find(waitFor(() -> control(activity, controlId)), EditText.class).setText(text);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * performItemClick needs a row view, so a fresh one is taken from the adapter; the position
     * also serves as the row id.
     */
    private static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Walks the form's value tree from the table control to the given row and then to the cell's
     * control. An empty cell is returned as an empty string instead of being read through
     * getTextValue.
     */
    private static String cell(FormView form, String table, int row, String cell) {
        SValue value = ((STableInputValue) form.getValue().getValueByControlId(table)).getRows().get(row).getValueByControlId(cell);
        return value.isEmpty() ? "" : value.getTextValue();
    }

    @Test
    public void rowsAreAddedAndEditedInTheRowForm() throws Exception {
        MainActivity activity = launch();
        openLinesForm(activity);
        // The table control's button opens the row form, which carries the table's id and is
        // awaited on the next line.
        find(waitFor(() -> control(activity, "lines")), Button.class).performClick();
        form(activity, "lines");
        // a row without its required product is refused with the message, and its form stays
        type(activity, "line_qty", "2");
        // Back is the step that leaves the row form and commits the row; here it is refused
        // because the product is still empty.
        activity.onBackPressed();
        assertEquals("Please fill in all required fields", waitFor(() -> dialogMessage()));
        ShadowDialog.getLatestDialog().dismiss();
        type(activity, "line_product", "Tea");
        type(activity, "line_price", "1.5");
        activity.onBackPressed();
        FormView form = form(activity, "lines_form");
        // Idling lets the posted updates finish so the committed row is in the form's value before
        // its cells are read.
        ShadowLooper.idleMainLooper();
        assertEquals("Tea", cell(form, "lines", 0, "line_product"));
        // line_total is never typed: quantity 2 times price 1.5 gives 3, so the row keeps its
        // calculated cell.
        assertEquals("3", cell(form, "lines", 0, "line_total"));

        // Tapping row 0 reopens the row form for that existing row, so the new quantity edits it
        // and does not add a second row: 4 times 1.5 gives 6.
        tapRow(find(control(activity, "lines"), ListView.class), 0);
        form(activity, "lines");
        type(activity, "line_qty", "4");
        activity.onBackPressed();
        form = form(activity, "lines_form");
        ShadowLooper.idleMainLooper();
        STableInputValue lines = (STableInputValue) form.getValue().getValueByControlId("lines");
        assertEquals(1, lines.getRows().size());
        assertEquals("6", cell(form, "lines", 0, "line_total"));
        // the submit sends the rows, each as a row of its filled cells
        String json = new GsonBuilder().registerTypeAdapterFactory(new SValueToJsonFactory((UniversalForm) form.getControl()))
                .create().toJson(form.getValue());
        // The expected string fixes the cell order the serializer writes, with the total first, so
        // any change in that order fails this comparison.
        assertEquals("{\"data\":[{\"controlId\":\"lines\",\"value\":[{\"row\":[{\"controlId\":\"line_total\",\"value\":\"6\"},"
                + "{\"controlId\":\"line_product\",\"value\":\"Tea\"},{\"controlId\":\"line_qty\",\"value\":\"4\"},"
                + "{\"controlId\":\"line_price\",\"value\":\"1.5\"}]}]}]}", json);
    }

    /** Opens a table selection from its button and waits for the data source's rows. */
    private static ListView openSelection(Activity activity, String selectionId) throws Exception {
        control(activity, selectionId).performClick();
        ListView list = find(find(form(activity, selectionId), STableSelectionView.class), ListView.class);
        // The data source serves three rows, and waiting for all of them keeps the taps on
        // positions 0 to 2 valid.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        return list;
    }

    /** Checks the rows and taps Done. */
    private static FormView pick(Activity activity, ListView list, int... rows) throws Exception {
        for (int row : rows) {
            tapRow(list, row);
        }
        // The selection's first custom menu item is Done; calling its action directly saves
        // opening a menu.
        find(list.getRootView(), STableSelectionView.class).getCustomMenuItem().get(0).action.run();
        FormView form = form(activity, "lines_form");
        // Idling lets the picked rows reach the parent form's value before it is returned.
        ShadowLooper.idleMainLooper();
        return form;
    }

    @Test
    public void pickedRowsFillTheTableOrTheMappedInput() throws Exception {
        MainActivity activity = launch();
        openLinesForm(activity);
        // Done with no row checked is refused with the table's message
        ListView list = openSelection(activity, "pick_products");
        // Done with nothing checked must show the table's message and keep the selection open.
        find(list.getRootView(), STableSelectionView.class).getCustomMenuItem().get(0).action.run();
        assertEquals("Please fill out at least one field", waitFor(() -> dialogMessage()));
        ShadowDialog.getLatestDialog().dismiss();
        // Rows 0 and 2 fill the product and price cells; the total is still worked out per row and
        // reads 0 for the second row here.
        FormView form = pick(activity, list, 0, 2);
        assertEquals("Apples", cell(form, "lines", 0, "line_product"));
        assertEquals("2.50", cell(form, "lines", 0, "line_price"));
        assertEquals("Cherries", cell(form, "lines", 1, "line_product"));
        assertEquals("0", cell(form, "lines", 1, "line_total"));
        // a new pick replaces the rows picked before
        form = pick(activity, openSelection(activity, "pick_products"), 1);
        assertEquals(1, ((STableInputValue) form.getValue().getValueByControlId("lines")).getRows().size());
        assertEquals("Bread", cell(form, "lines", 0, "line_product"));

        // data mapping takes exactly one row: two leave the form as it was, one fills the input
        form = pick(activity, openSelection(activity, "pick_favourite"), 0, 1);
        assertTrue(form.getValue().getValueByControlId("favourite").isEmpty());
        form = pick(activity, openSelection(activity, "pick_favourite"), 2);
        assertEquals("Cherries", form.getValue().getValueByControlId("favourite").getTextValue());
        assertEquals("Cherries", find(control(activity, "favourite"), EditText.class).getText().toString());

        // a selection filtered by the form's kind shows the rows of that kind
        type(activity, "kind", "bakery");
        control(activity, "pick_of_kind").performClick();
        ListView ofKind = find(find(form(activity, "pick_of_kind"), STableSelectionView.class), ListView.class);
        // The wait is for one row instead of three because the filter applies before the list is
        // shown.
        waitFor(() -> ofKind.getAdapter() != null && ofKind.getAdapter().getCount() == 1);
        assertEquals("Bread", pick(activity, ofKind, 0).getValue().getValueByControlId("favourite").getTextValue());
    }
}
