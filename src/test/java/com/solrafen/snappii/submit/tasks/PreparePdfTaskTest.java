/*
 * Checks that submitting a PDF form sends its field values to the server and stores the report the
 * server returns. The test first submits with the required fields empty and expects a dialog and
 * no recorded submission. It then fills the name, points the signature value at a small file in
 * the cache directory and submits again. It polls local data source -1 until an item named
 * pdf-1.pdf appears, then inspects the first recorded submission: command, form id, template path
 * and the JSON-encoded field list.
 */
package com.solrafen.snappii.submit.tasks;

import static com.solrafen.snappii.TestUtils.*;
import static org.junit.Assert.*;

import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.config.controls.PdfForm;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.ui.activities.MainActivity;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.values.SFileValue;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;

/** A PDF form's fields (its pictures uploaded) go to submitPdfForm before its actions; the report it returns is saved as the form says. */
@RunWith(RobolectricTestRunner.class)
public class PreparePdfTaskTest {
    /**
     * JUnit builds a fresh rule for each test, so the submissions list starts out empty.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void filledPdfFormBecomesTheServersReport() throws Exception {
        MainActivity activity = launch();
        showTab(activity, "tab_pay");
        control(activity, "receipt_button").performClick();
        FormView receipt = form(activity, "receipt_form");

        // With receipt_name and the signature both empty, the submit stops at validation and no
        // command reaches the server.
        send(activity);
        assertEquals("Please fill in all required fields", waitFor(() -> dialogMessage()));
        assertTrue(server.getServer().getCommands().getSubmissions().isEmpty());

        find(control(activity, "receipt_name"), EditText.class).setText("Ann Smith");
        // the signature as the drawing input leaves it: a picture on the device
        File drawn = new File(activity.getCacheDir(), "sign.png");
        // Three arbitrary bytes are enough, because the test only compares them with what the
        // uploaded copy serves back.
        FileUtils.writeByteArrayToFile(drawn, new byte[]{1, 2, 3});
        SFileValue sign = (SFileValue) receipt.getValue().getValueByControlId("receipt_sign");
        // The value is also marked non-empty below, so that the required check counts the
        // signature as filled.
        sign.setPath(drawn.getPath());
        sign.setEmpty(false);
        send(activity);
        final SelectDataQuery reports = new SelectDataQuery();
        // Queries data source id -1. The loop returns null until the report item exists, which
        // keeps waitFor polling.
        reports.setDataSourceId(-1);
        DatasourceItem report = waitFor(() -> {
            for (DatasourceItem item : DataSourceManager.getInstance().selectSync(reports).getItems()) {
                if ("pdf-1.pdf".equals(item.getRawValues().get("reportName"))) {
                    return item;
                }
            }
            return null;
        });
        JsonObject pdf = server.getServer().getCommands().getSubmissions().get(0);
        assertEquals("submitPdfForm", pdf.get("cmd").getAsString());
        assertEquals("receipt_form", pdf.get("formId").getAsString());
        assertEquals(((PdfForm) receipt.getControl()).getPdfTemplate(), pdf.get("path").getAsString());
        // The data field holds a JSON string rather than a nested array, so it is parsed a second
        // time.
        JsonArray fields = JsonParser.parseString(pdf.get("data").getAsString()).getAsJsonArray();
        JsonObject name = fields.get(0).getAsJsonObject();
        assertEquals("receipt_name", name.get("name").getAsString());
        assertEquals("Ann Smith", name.get("value").getAsString());
        assertEquals(140, name.get("top").getAsInt());
        // the signature was uploaded and the field points at the stored copy
        JsonObject signature = fields.get(1).getAsJsonObject();
        assertEquals("SIGNATURE", signature.get("itemType").getAsString());
        // Opening the returned value as a URL and reading its bytes shows that the file itself was
        // uploaded, not just its local path sent.
        assertArrayEquals(new byte[]{1, 2, 3}, IOUtils.toByteArray(new URL(signature.get("value").getAsString())));
        assertEquals("receipt_form", report.getRawValues().get("formId"));
    }
}
