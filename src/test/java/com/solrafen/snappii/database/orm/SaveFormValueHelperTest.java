/*
 * Checks that a form draft is saved once for each form, replaced when the form is stored again and
 * removed on reset. The test types into the order form, calls storeFormDataToDatabase or
 * resetSavedData, and reads the draft back through SaveFormValueHelper after each step.
 */
package com.solrafen.snappii.database.orm;

import static com.solrafen.snappii.TestUtils.find;
import static com.solrafen.snappii.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;

import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.TestUtils;
import com.solrafen.snappii.ui.activities.MainActivity;
import com.solrafen.snappii.ui.view.form.FormView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Form drafts: one per form and record, replaced when stored again, deleted on reset. */
@RunWith(RobolectricTestRunner.class)
public class SaveFormValueHelperTest {
    /**
     * Supplies the stub server that the app loads from in TestUtils.launch.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Returns null when order_form has no draft for a null record; otherwise it returns the stored
     * customer name. It adds " +button" when the draft also holds a value for the calculate
     * control, so the plain-name assertions show that the button's value is not stored. Each call
     * opens and closes its own helper.
     */
    static String draftName(MainActivity activity) throws Exception {
        SaveFormValueHelper helper = SaveFormValueHelper.getHelper(activity);
        try {
            SaveFormValueRecord record = helper.selectOne("order_form", null);
            return record == null ? null : record.getFormValue().getValueByControlId("customer_name").getTextValue()
                    + (record.getFormValue().getValueByControlId("calculate") == null ? "" : " +button");
        } finally {
            helper.close();
        }
    }

    @Test
    public void draftIsStoredReplacedAndReset() throws Exception {
        MainActivity activity = TestUtils.launch();
        FormView form = TestUtils.showTab(activity, "tab_order");
        EditText name = find(waitFor(() -> TestUtils.<View>control(activity, "customer_name")), EditText.class);
        name.setText("Ann");
        // Lets the text change reach the form value before it is stored.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        form.storeFormDataToDatabase();
        assertEquals("Ann", draftName(activity));
        name.setText("Bob");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Storing again must leave one draft holding the new name, which selectOne then returns.
        form.storeFormDataToDatabase();
        assertEquals("Bob", draftName(activity));
        // After a reset, selectOne finds no draft and the helper returns null.
        form.resetSavedData();
        assertNull(draftName(activity));
    }
}
