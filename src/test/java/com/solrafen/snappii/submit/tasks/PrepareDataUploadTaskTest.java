/*
 * Drives a form that imports spreadsheet rows into a data source, end to end on Robolectric
 * against the rule's server. The test first shows that a pick with no matching activity only
 * yields a toast. It then registers a fake GET_CONTENT handler with the shadow package manager and
 * writes a three-row XLS workbook to a temporary folder. That file's URI is fed back as the pick
 * result, first for the replace control and then for the add control. Finally the test submits and
 * reads the rows the server recorded for data source 1.
 */
package com.solrafen.snappii.submit.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.TestUtils;
import com.solrafen.snappii.ui.activities.MainActivity;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.values.SFormValue;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PrepareDataUploadTaskTest {
    /**
     * JUnit builds a fresh rule for each test, so every test reads the commands of its own server.
     */
    @Rule
    public StubServerRule server = new StubServerRule();
    /**
     * Holds the generated workbook; JUnit deletes the folder after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The XLS rows reach the server's data source with the mapped formula value; overwrite clears it first, append keeps it. */
    @Test
    public void xlsRowsGoIntoTheDatasourceOnSubmit() throws Exception {
        MainActivity activity = TestUtils.launch();
        SnappiiApplication.getFormManager().pushForm(new SFormValue("price_import_form"));
        TestUtils.form(activity, "price_import_form");
        TestUtils.control(activity, "price_add").performClick();
        // No activity answers the pick intent yet, so tapping the add control only shows this
        // toast.
        assertTrue(ShadowToast.showedToast("No file pickers found on device"));

        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName picker = new ComponentName("device.app", "device.app.Files");
        // The filter registered below gives the package manager an activity that the pick intent
        // resolves to, with action GET_CONTENT, the DEFAULT and OPENABLE categories and any MIME
        // type.
        pm.addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addDataType("*/*");
        pm.addIntentFilterForActivity(picker, filter);
        File file = folder.newFile("prices.xls");
        try (HSSFWorkbook book = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            // Row 0 is the header. Prices are written as numeric cells, which is why the 2.0 cell
            // comes back as "2" in the final assertion.
            Object[][] cells = {{"name", "price", "colour"}, {"Kiwi", 1.5, "green"}, {"Plum", 2.0, "red"}};
            Sheet sheet = book.createSheet();
            for (int r = 0; r < cells.length; r++) {
                Row row = sheet.createRow(r);
                // Every row has exactly three cells, so the column count is fixed at 3.
                for (int c = 0; c < 3; c++) {
                    if (cells[r][c] instanceof Double) {
                        row.createCell(c).setCellValue((Double) cells[r][c]);
                    } else {
                        row.createCell(c).setCellValue((String) cells[r][c]);
                    }
                }
            }
            book.write(out);
        }
        // The order matters for the expected result: replace runs first, then add, which leaves
        // the two sheet rows present twice.
        for (String id : new String[]{"price_replace", "price_add"}) {
            TestUtils.control(activity, id).performClick();
            // The shadow returns the intent the control launched, and receiveResult hands the file
            // URI back as if the picker had returned RESULT_OK.
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            // Idling lets the activity process the result before the next control is tapped.
            ShadowLooper.idleMainLooper();
            if (id.equals("price_replace")) { // the formula field follows its input changed after a pick, or before one
                TestUtils.find(TestUtils.control(activity, "import_category"), EditText.class).setText("fruit");
                // One second of main-looper time lets the formula field pick up the new category
                // before the add pick is made.
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }
        }
        TestUtils.send(activity);
        // Forty rounds of idling with 50 ms sleeps give the submit about two seconds to reach the
        // server before its rows are read.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // overwrite removed the three seeded products, then append added the same two rows again
        JsonArray rows = server.getServer().getCommands().getRows(1);
        // Each row becomes "name price category hasColour;" so that a single string comparison
        // checks both the content and the order of the rows.
        StringBuilder got = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            got.append(rows.get(i).getAsJsonObject().get("name").getAsString()).append(' ')
                    .append(rows.get(i).getAsJsonObject().get("price").getAsString()).append(' ')
                    .append(rows.get(i).getAsJsonObject().get("category").getAsString()).append(' ')
                    .append(rows.get(i).getAsJsonObject().has("colour")).append(';');
        }
        // There are four entries: the two sheet rows from the replace pick, then the same two from
        // the add pick. Each has category fruit and no colour field.
        assertEquals("Kiwi 1.5 fruit false;Plum 2 fruit false;Kiwi 1.5 fruit false;Plum 2 fruit false;", got.toString());
    }
}
