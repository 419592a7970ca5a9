/*
 * Checks FormSubmitTaskHelper's queue of offline form submits. The first test fills the order form
 * through the UI, queues it with SubmitUtils and reads the unfinished record back. It checks the
 * typed value, the actions, the form rebuilt from the record and the submit info, then marks the
 * task finished. The second test writes a version-11 database with raw SQLite and then opens the
 * helper, so opening it runs the upgrade to version 12. Both tests close the helper in a finally
 * block.
 */
package com.solrafen.snappii.database.orm;

import static com.solrafen.snappii.TestUtils.find;
import static com.solrafen.snappii.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.TestUtils;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.ui.activities.MainActivity;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.values.SFormValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The offline queue of submits and its version-12 table. */
@RunWith(RobolectricTestRunner.class)
public class FormSubmitTaskHelperTest {
    /**
     * Supplies the stub server whose URL the queued submit info must carry.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void queuedSubmitKeepsItsValuesFormAndSubmitInfo() throws Exception {
        MainActivity activity = TestUtils.launch();
        FormView form = TestUtils.showTab(activity, "tab_order");
        find(waitFor(() -> TestUtils.<View>control(activity, "customer_name")), EditText.class).setText("Ann");
        // Lets the main looper run for a second so the typed name is in the form value before it
        // is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        UniversalForm order = (UniversalForm) form.getControl();
        // Builds a submit task from the form control, its current value and its form action, and
        // stores it in the outgoing queue that the helper reads.
        SubmitUtils.saveFormToOutgoing(activity, SubmitUtils.compileSubmitTask(order, form.getValue(), SubmitUtils.getFormAction(order)));

        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(activity);
        try {
            List<FormSubmitTaskRecord> queued = helper.getUnfinished();
            assertEquals(1, queued.size());
            FormSubmitTaskRecord task = queued.get(0);
            assertEquals("Ann", task.getFormValue().getValueByControlId("customer_name").getTextValue());
            // Only the number of actions is compared, not their content.
            assertEquals(order.getActions().size(), task.getActions().getList().size());
            // The form control comes back from its Jackson JSON as the same kind of form.
            UniversalForm back = SubmitUtils.getUniversalFormFromRecord(task);
            assertEquals(order.getClass(), back.getClass());
            assertEquals("order_form", back.getControlId());
            assertEquals(order.getPages().size(), back.getPages().size());
            assertEquals(order.isEnableFormReportSharing(), back.isEnableFormReportSharing());
            // The processor URL must point at the stub server, and the app database id must be
            // 1001.
            assertTrue(SubmitUtils.submitInfoFromJson(task.getSubmitInfo()).getProcessorUrl().startsWith(server.getServer().getUrl()));
            assertEquals(Integer.valueOf(1001), SubmitUtils.submitInfoFromJson(task.getSubmitInfo()).getAppDbId());

            // Marking the task finished and saving it must take it out of getUnfinished.
            task.setFinished(true);
            helper.update(task);
            assertTrue(helper.getUnfinished().isEmpty());
        } finally {
            helper.close();
        }
    }

    /**
     * Writes one row the way the version-11 table holds it: the form value as a Java-serialized
     * SFormValue for the given form id, finished as 1 or 0, and user_format DEFAULT. The actions,
     * createdAt and lastUpdateAt columns are left null.
     */
    static void insert(SQLiteDatabase db, String formId, boolean finished) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(new SFormValue(formId));
        out.close();
        ContentValues row = new ContentValues();
        row.put("formValue", bytes.toByteArray());
        row.put("finished", finished ? 1 : 0);
        row.put("user_format", "DEFAULT");
        db.insert("SubmitTasks", null, row);
    }

    @Test
    public void version11QueueIsMigratedToVersion12() throws Exception {
        TestUtils.launch();
        Context context = RuntimeEnvironment.getApplication();
        // Removes any queue database the launch created, so the helper opens the hand-built file
        // instead.
        context.deleteDatabase("FormSubmitTasks");
        File path = context.getDatabasePath("FormSubmitTasks");
        // openOrCreateDatabase does not create missing directories, so the databases folder is
        // created first.
        path.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        db.execSQL("CREATE TABLE SubmitTasks (id INTEGER PRIMARY KEY AUTOINCREMENT, actions BLOB, user_format VARCHAR, "
                + "formValue BLOB, createdAt VARCHAR, lastUpdateAt VARCHAR, finished BOOLEAN)");
        // Three rows: an unfinished order-form task, an unfinished task whose form id is not in
        // the config, and a finished order-form task.
        insert(db, "order_form", false);
        insert(db, "no_such_form", false);
        insert(db, "order_form", true);
        // Marks the file as version 11, so the helper's upgrade path runs when it opens the file.
        db.setVersion(11);
        db.close();

        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context);
        try {
            // Unfinished tasks get their form and submit info; one whose form is gone is dropped.
            List<FormSubmitTaskRecord> queued = helper.getUnfinished();
            assertEquals(1, queued.size());
            assertEquals("order_form", SubmitUtils.getUniversalFormFromRecord(queued.get(0)).getControlId());
            assertEquals(Integer.valueOf(1001), SubmitUtils.submitInfoFromJson(queued.get(0).getSubmitInfo()).getAppDbId());
            // Two rows remain: the unfinished task with no form is deleted, while the finished
            // task is kept even though getUnfinished leaves it out.
            assertEquals(2, helper.getDao(FormSubmitTaskRecord.class).countOf());
        } finally {
            helper.close();
        }
    }
}
