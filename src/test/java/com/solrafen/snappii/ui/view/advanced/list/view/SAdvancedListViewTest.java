/*
 * Exercises advanced list controls on the Products tab against the stub server and the local data
 * source manager. A product list is checked for its sort order, its search box, its empty view, a
 * server filter added to its config while the test runs, and the detail form a row opens. A report
 * list built from rows added locally is checked for which rows it keeps, their order, its advanced
 * search dialog, its search box, opening a saved file and deleting a row. The helpers join one
 * field of all rows into a single string, so that whole row sets can be awaited and compared at
 * once.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import static com.solrafen.snappii.TestUtils.find;
import static com.solrafen.snappii.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.TestUtils;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.controls.AdvancedListControl;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.activities.MainActivity;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.values.SListItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

/** Advanced lists in the launcher's Products tab. */
@RunWith(RobolectricTestRunner.class)
public class SAdvancedListViewTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Joins the field across the adapter's items with commas, so three items give
     * "Cherries,Bread,Apples". With no adapter it returns null and with no items it returns an
     * empty string, which keeps "not loaded yet" apart from "loaded but empty".
     */
    static String rows(ListView list, String field) {
        if (list.getAdapter() == null) return null;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.append(i > 0 ? "," : "").append(((SListItem) list.getAdapter().getItem(i)).getFieldByTag(field));
        }
        return out.toString();
    }

    /**
     * Waits until the joined rows equal the expected string. If waitFor gives up with an
     * AssertionError, it returns the rows as they stand, so the caller's assertEquals fails
     * showing what the list actually held.
     */
    static String waitRows(ListView list, String field, String expected) throws Exception {
        try {
            return waitFor(() -> expected.equals(rows(list, field)) ? expected : null);
        } catch (AssertionError e) {
            return rows(list, field);
        }
    }

    static void search(View list, String term) {
        EditText box = find(list, EditText.class);
        box.setText(term);
        // Setting the text alone does not search; the IME search action is sent afterwards, as the
        // keyboard's search key would send it.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void productListShowsSortedRowsSearchesAndOpensAnItem() throws Exception {
        MainActivity activity = TestUtils.launch();
        FormView form = TestUtils.showTab(activity, "tab_products");
        // The explicit type argument lets the generic control helper return the SAdvancedListView
        // without a cast.
        SAdvancedListView view = waitFor(() -> TestUtils.<SAdvancedListView>control(activity, "product_list"));
        ListView list = find(view, ListView.class);
        // The server's rows in the list's sort order (name DESC), drawn by the label cells.
        assertEquals("Cherries,Bread,Apples", waitRows(list, "name", "Cherries,Bread,Apples"));
        // Row 0's first TextView shows "Cherries", so the drawn cells follow the same descending
        // order as the items.
        assertEquals("Cherries", find(list.getAdapter().getView(0, null, list), TextView.class).getText().toString());

        search(view, "fruit");
        assertEquals("Cherries,Apples", waitRows(list, "name", "Cherries,Apples"));
        search(view, "nothing like it");
        assertEquals("", waitRows(list, "name", ""));
        assertEquals("No products yet", ((TextView) list.getEmptyView()).getText().toString());
        // The list's server filter (here set on it) narrows the rows.
        ((AdvancedListControl) SnappiiApplication.getConfig().getControlById("product_list")).getServerSearchOptions()
                .addCondition(new DataField("category", "Category", "text"), AdvancedSearchCondition.EQUALS, "bakery", "AND", null);
        // An empty search reloads the list, which lets the category-equals-bakery condition just
        // added to the control apply, leaving only Bread.
        search(view, "");
        assertEquals("Bread", waitRows(list, "name", "Bread"));

        list.performItemClick(null, 0, 0);
        View name = waitFor(() -> TestUtils.<View>control(activity, "detail_name"));
        assertEquals("Bread", find(name, TextView.class).getText().toString());
        // The shown FormView is not the tab's form, so the tap opened the detail in a new form
        // rather than within the list's form.
        assertTrue(find(activity.getWindow().getDecorView(), FormView.class) != form);
    }

    /**
     * Builds the fields of one report row; appDbId may be null, and a caller adds a path only to a
     * report that has a file.
     */
    static Map<String, String> report(String name, String date, String formId, String appDbId) {
        Map<String, String> values = new HashMap<>();
        values.put("reportName", name);
        values.put("reportContentType", "pdf");
        values.put("date", date);
        values.put("formId", formId);
        values.put("appDbId", appDbId);
        return values;
    }

    /** The list's advanced search: the report name contains the term (OK), or none (Clear). */
    static void advancedSearch(View list, String term, int button) {
        find(list, Button.class).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(term);
        dialog.getButton(button).performClick();
    }

    @Test
    public void reportListShowsThisAppsFormReportsNewestFirst() throws Exception {
        // A device app for viewing PDFs is installed so that the row tap further down has an
        // activity to start.
        TestUtils.installDeviceApp(Intent.ACTION_VIEW, "application/pdf", null);
        MainActivity activity = TestUtils.launch();
        // A cached download file gives the middle report a real path on disk; it is the only row
        // with one.
        String pdf = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile("http://x/m.pdf", "pdf").getPath();
        DataSourceManager manager = DataSourceManager.getInstance();
        // The rows differ in formId and appDbId, and the list later shows neither the pay_form row
        // nor the row with appDbId 7. It does keep the row whose appDbId is null.
        manager.add(-1, report("Older order", "2026-01-02T10:00:00", "order_form", "1001"));
        manager.add(-1, report("Newest order", "2026-03-01T09:00:00", "order_form", null));
        manager.add(-1, report("Other form", "2026-03-05T09:00:00", "pay_form", "1001"));
        manager.add(-1, report("Other app", "2026-03-06T09:00:00", "order_form", "7"));
        Map<String, String> middle = report("Middle order", "2026-02-11T08:00:00", "order_form", "1001");
        middle.put("path", pdf);
        manager.add(-1, middle);
        TestUtils.showTab(activity, "tab_products");
        SAdvancedListView view = waitFor(() -> TestUtils.<SAdvancedListView>control(activity, "my_reports"));
        ListView list = find(view, ListView.class);
        // The expected order is by date, newest first, no matter the order in which the rows were
        // added.
        String all = "Newest order,Middle order,Older order";
        assertEquals(all, waitRows(list, "reportName", all));
        // OK applies the term "older" to the report name, so only Older order remains.
        advancedSearch(view, "older", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Older order", waitRows(list, "reportName", "Older order"));
        // Clear, the neutral button, drops the advanced search and brings all three rows back.
        advancedSearch(view, "", DialogInterface.BUTTON_NEUTRAL);
        assertEquals(all, waitRows(list, "reportName", all));
        search(view, "middle");
        assertEquals("Middle order", waitRows(list, "reportName", "Middle order"));

        // A tap opens the saved report in the viewer; Delete (long press) removes it and tells the list's listener.
        list.performItemClick(null, 0, 0);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        // The viewer intent's data ends with the cached file's name, which shows the saved path is
        // what gets opened.
        assertTrue(pdf.endsWith(viewer.getData().getLastPathSegment()));
        // A one-slot array holds the sender because a lambda can only capture effectively final
        // locals.
        Object[] told = new Object[1];
        view.setInvalidateListener(sender -> told[0] = sender);
        // The long-click listener is called directly; the first item of the dialog it shows is
        // Delete.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("", waitRows(list, "reportName", ""));
        // The listener receives the list view itself as the sender, which confirms the delete
        // notified it.
        assertSame(view, told[0]);
    }
}
