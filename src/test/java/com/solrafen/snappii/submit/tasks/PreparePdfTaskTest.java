package com.solrafen.snappii.submit.tasks;

import static org.junit.Assert.*;

import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.TestUtils;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.database.Actions;
import com.solrafen.snappii.ui.view.PDFForms.FieldType;
import com.solrafen.snappii.ui.view.PDFForms.PdfField;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** C4: a form holding a filled PDF form is prepared into the server's PDF report before its actions run. */
@RunWith(RobolectricTestRunner.class)
public class PreparePdfTaskTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void filledPdfFormBecomesTheServersReport() throws Exception {
        TestUtils.launch();
        String template = ((PdfFormControl) SnappiiApplication.getConfig().getControlById("invoice_form")).getPdfTemplate();
        SPdfFormValue pdf = new SPdfFormValue("invoice_form");
        pdf.setPath(template);
        pdf.setEmpty(false);
        PdfField name = new PdfField();
        name.name = "invoice_name";
        name.itemType = FieldType.TEXT;
        name.value = "Ann Smith";
        pdf.getPdfFormFields().add(name);
        SFormValue form = new SFormValue("pay_form");
        form.addControlValue(pdf);
        Actions actions = new Actions();
        actions.getList().add(new FormAction("email"));

        List<FormPrepareTask> tasks = SubmitTasksFactory.createPrepareTasks(null, form, actions, false);
        assertEquals(PrepareUploadFilesTask.class, tasks.get(0).getClass());
        FormPrepareTask prepare = tasks.get(tasks.size() - 1);
        assertEquals(PreparePdfTask.class, prepare.getClass());
        for (FormPrepareTask task : tasks) {
            task.run();
            assertTrue(task.isSuccessfullyFinished());
        }
        JsonObject sent = server.getServer().getCommands().getSubmissions().get(0);
        assertEquals("submitPdfForm", sent.get("cmd").getAsString());
        assertEquals(template, sent.get("path").getAsString());
        assertTrue(sent.get("data").getAsString().contains("Ann Smith"));
        assertEquals("invoice_form", prepare.getReports().get(0).formId);
        assertEquals(prepare.getReports().get(0).url, pdf.getPath());
    }
}
