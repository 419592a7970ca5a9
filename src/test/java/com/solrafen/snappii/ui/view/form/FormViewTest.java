/*
 * Tests the form view end to end on the launched app: pages and visibility on the home form, text
 * typed into the order form's value, inputs that depend on the user type across a sign-in,
 * validation by data type with input history, radio, check, multi-choice and date inputs, formulas
 * for values, visibility and enabling, and drafts saved, cleared, loaded and reset. It also covers
 * state kept across tab switches and activity recreation, and a multi-tab control whose formula
 * hides a tab. The activity and form fields are set first and read by the view, type, tap, value
 * and percentIs helpers.
 */
package com.solrafen.snappii.ui.view.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.TestUtils;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.ui.activities.MainActivity;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.ui.view.MultiTab.MultiTabView;
import com.solrafen.snappii.ui.view.STextInputView;
import com.solrafen.snappii.ui.view.TwoStateInputView;
import com.solrafen.snappii.ui.view.customListDialog.CustomListDialog;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.InputHistoryManager;
import com.solrafen.snappii.values.SValue;
import com.viewpagerindicator.UnderlinePageIndicator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FormViewTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Each test sets these fields before any helper runs; view looks controls up in activity,
     * while value and percentIs read form.
     */
    private MainActivity activity;
    private FormView form;

    private FormView orderForm() throws Exception {
        activity = TestUtils.launch();
        form = TestUtils.showTab(activity, "tab_order");
        return form;
    }

    /**
     * The control id is the assertion message, so a missing control names itself in the failure.
     */
    private View view(String controlId) throws Exception {
        View view = TestUtils.control(activity, controlId);
        assertNotNull(controlId, view);
        return view;
    }

    /** Types into a text input and lets its delayed value update run. */
    private void type(String controlId, String text) throws Exception {
        // The EditText is focused before the text is set, just as it would be while a user types
        // into it.
        TestUtils.find(view(controlId), EditText.class).requestFocus();
        ((STextInputView) view(controlId)).setText(text);
        // 800 ms of looper time lets the input's delayed value update run before the form value is
        // read; a shorter idle might read the old value.
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
    }

    private void tap(String controlId) throws Exception {
        view(controlId).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String value(String controlId) {
        SValue value = form.getValue().getValueByControlId(controlId);
        // Empty values read as an empty string instead of being read through getTextValue.
        return value.isEmpty() ? "" : value.getTextValue();
    }

    @Test
    public void showsTheFormsPagesAndReadsTypedText() throws Exception {
        activity = TestUtils.launch();
        // The first FormView in the window is the start form, checked to be home_form.
        FormView home = TestUtils.find(activity.getWindow().getDecorView(), FormView.class);
        assertEquals("home_form", home.getControlId());
        // two pages: a pager with its indicator; the members' label is hidden from a guest
        assertTrue(TestUtils.find(home, UnderlinePageIndicator.class).isShown());
        assertNotNull(TestUtils.control(activity, "welcome_label"));
        assertNull(TestUtils.findControl(home, "members_note"));

        form = TestUtils.showTab(activity, "tab_order");
        final TextView percent = (TextView) form.findViewById(com.the_mobile_app_shop.load_one_app.R.id.fillingPercent);
        // The text from before typing is kept so the wait ends on any change, whatever percentage
        // is shown.
        final String before = percent.getText().toString();
        type("customer_name", "Ann");
        assertEquals("Ann", value("customer_name"));
        // the filling percentage is worked out in the background
        TestUtils.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !before.equals(percent.getText().toString());
            }
        });
    }

    /** An input for another user type is neither drawn, counted nor required; for that type it is all three. */
    @Test
    public void inputForAnotherUserTypeCountsOnlyForThatType() throws Exception {
        activity = TestUtils.launch();
        growersForm();
        // For the first user the licence input is not drawn at all.
        assertNull(TestUtils.control(activity, "growers_licence"));
        type("growers_name", "Ann");
        // With the licence left out, two inputs are counted: the name alone gives 1 of 2, or 50%,
        // and ticking keep gives 100%.
        percentIs("50%");
        tap("growers_keep");
        percentIs("100%");
        TestUtils.send(activity);
        // the submission and the report it keeps end before the next user signs in (signing in reloads the app)
        SelectDataQuery reports = new SelectDataQuery();
        reports.setDataSourceId(-1);
        // The wait needs exactly one submission on the server, no dialog still showing and one row
        // in report data source -1, so the sign-in below starts only after all of them.
        TestUtils.waitFor(() -> server.getServer().getCommands().getSubmissions().size() == 1 && !ShadowDialog.getLatestDialog().isShowing()
                && DataSourceManager.getInstance().selectSync(reports).getItems().size() == 1);

        // Signs in as a user of the other type, for whom the licence input is drawn.
        TestUtils.signIn(activity, "gil@example.com", "gil12345");
        growersForm();
        assertNotNull(TestUtils.control(activity, "growers_licence"));
        type("growers_name", "Gil");
        // Three inputs are counted now, so the name alone is 1 of 3, shown as 33%.
        percentIs("33%");
        TestUtils.send(activity);
        // The licence is required for this user and still empty, so sending is refused and the
        // submission count stays at one.
        assertEquals("Please fill in all required fields", TestUtils.waitFor(TestUtils::dialogMessage));
        assertEquals(1, server.getServer().getCommands().getSubmissions().size());
    }

    private void growersForm() throws Exception {
        TestUtils.control(activity, "growers_button").performClick();
        form = TestUtils.form(activity, "growers_form");
    }

    private void percentIs(String expected) throws Exception {
        final TextView percent = (TextView) form.findViewById(com.the_mobile_app_shop.load_one_app.R.id.fillingPercent);
        TestUtils.waitFor(() -> expected.equals(percent.getText().toString()));
    }

    @Test
    public void textInputsAreValidatedByDataType() throws Exception {
        // History is added before the form opens so that its suggestions adapter already holds the
        // entry.
        InputHistoryManager.addToHistory("customer_name", "Bob");
        orderForm();
        // the input's history is offered as suggestions
        AutoCompleteTextView name = TestUtils.find(view("customer_name"), AutoCompleteTextView.class);
        assertEquals("Bob", name.getAdapter().getItem(0));
        // its delete icon drops it from the history and the suggestions
        name.getAdapter().getView(0, null, null).findViewById(com.the_mobile_app_shop.load_one_app.R.id.delete_history_item).performClick();
        assertEquals(0, name.getAdapter().getCount());
        // a required input left empty
        assertEquals("customer_name", form.formValidate().getControlId());
        type("customer_name", "Ann");
        type("customer_email", "not an address");
        assertEquals("Invalid value", TestUtils.find(view("customer_email"), EditText.class).getError().toString());
        assertEquals("customer_email", form.formValidate().getControlId());
        type("customer_email", "ann@example.com");
        assertNull(TestUtils.find(view("customer_email"), EditText.class).getError());
        type("quantity", "500");
        // 500 fails and 5 passes for quantity, so the bound lies between them; status 0 below
        // marks a form with no failing input.
        assertEquals("quantity", form.formValidate().getControlId());
        type("quantity", "5");
        assertEquals(0, form.formValidate().getStatus());
    }

    @Test
    public void radioGroupKeepsOneCheckedAndChoicesGiveValues() throws Exception {
        orderForm();
        tap("pickup");
        assertEquals("Pick up", value("delivery_mode"));
        tap("courier");
        // Choosing courier unchecks pickup, whose own value then reads empty while the group's
        // value follows the checked button.
        assertFalse(((TwoStateInputView<?>) view("pickup")).isChecked());
        assertTrue(((TwoStateInputView<?>) view("courier")).isChecked());
        assertEquals("", value("pickup"));
        assertEquals("Courier", value("delivery_mode"));

        tap("gift_wrap");
        assertEquals("true", value("gift_wrap"));

        tap("product_choice");
        CustomListDialog choices = (CustomListDialog) ShadowDialog.getLatestDialog();
        // Items 0 and 2 are checked, and their labels are joined with ", " into the value.
        choices.getListView().setItemChecked(0, true);
        choices.getListView().setItemChecked(2, true);
        choices.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Apples, Cherries", value("product_choice"));
        tap("product_choice");
        ((CustomListDialog) ShadowDialog.getLatestDialog()).getClearButton().performClick();
        assertEquals("", value("product_choice"));

        tap("delivery_date");
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 0 is the first month of the year.
        dialog.getDatePicker().updateDate(2026, 0, 15);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Only the year is checked, so the test does not depend on the format the date value is
        // written in.
        assertTrue(value("delivery_date").contains("2026"));
    }

    @Test
    public void formulasFollowTheirInputs() throws Exception {
        orderForm();
        // the default value 1 gives the calculated total; the aggregate counts the datasource rows
        assertEquals("2.5", ((TextView) view("total")).getText().toString());
        assertEquals("3", ((TextView) view("product_count")).getText().toString());
        type("quantity", "4");
        assertEquals("10", ((TextView) view("total")).getText().toString());
        assertTrue(((SView<?>) view("calculate")).isViewEnabled());
        // shown by its formula
        assertNull(TestUtils.control(activity, "bulk_note"));
        type("quantity", "12");
        // Quantity 12 makes the note's formula true where 4 did not, so the note is now drawn.
        assertNotNull(TestUtils.control(activity, "bulk_note"));
        type("quantity", "0");
        // Quantity 0 disables the calculate button that quantity 4 left enabled.
        assertFalse(((SView<?>) view("calculate")).isViewEnabled());
    }

    @Test
    public void draftIsSavedClearedAndLoaded() throws Exception {
        orderForm();
        // A one-slot array lets the anonymous Executor record that it ran, since it cannot assign
        // a captured local.
        final boolean[] went = {false};
        Executor leave = new Executor() {
            @Override
            public void execute() {
                went[0] = true;
            }
        };
        form.saveFormData(leave, true); // nothing typed: nothing to save, no question
        // With nothing typed the executor runs at once and no question dialog appears.
        assertTrue(went[0] && TestUtils.dialogMessage() == null);
        went[0] = false;
        type("customer_name", "Ann");
        form.saveFormData(leave, true);
        assertEquals("Do you want to save data in form fields?", TestUtils.dialogMessage());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the save started by the positive button finish and the executor run.
        ShadowLooper.idleMainLooper();
        assertTrue(went[0]);

        // Clearing empties both the form's value and the text shown in the input, and loading
        // brings the saved draft back.
        form.formClear(true);
        assertEquals("", value("customer_name"));
        assertEquals("", ((STextInputView) view("customer_name")).getText().toString());
        form.loadFormDataFromDatabase();
        assertEquals("Ann", value("customer_name"));

        // reset gives back the values the form started with
        type("quantity", "7");
        // Reset restores the starting values, not the draft: quantity returns to its default of 1
        // and the name is empty.
        form.reset(true);
        assertEquals("1", value("quantity"));
        assertEquals("", value("customer_name"));
    }

    @Test
    public void stateIsKeptWhenTheFormIsShownAgainAndTheActivityIsRecreated() throws Exception {
        // Built through a controller rather than launch so that the same activity can be recreated
        // later on.
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestUtils.waitFor(new Callable<FormView>() {
            @Override
            public FormView call() {
                return TestUtils.find(activity.getWindow().getDecorView(), FormView.class);
            }
        });
        form = TestUtils.showTab(activity, "tab_order");
        type("customer_name", "Ann");
        TestUtils.showPage(form, 1);
        TestUtils.showTab(activity, "tab_products");
        form = TestUtils.showTab(activity, "tab_order");
        // Page 1, the second page, is still current after switching tabs away and back, and the
        // typed name is kept as well.
        assertEquals(1, form.getCurrentPage());
        assertEquals("Ann", value("customer_name"));

        // re-created (a rotation), the activity loads the app again and shows the same form
        controller.recreate();
        activity = controller.get();
        form = TestUtils.waitFor(new Callable<FormView>() {
            @Override
            public FormView call() {
                FormView shown = TestUtils.find(activity.getWindow().getDecorView(), FormView.class);
                // The form counts as ready only once it is shown and has its control set, since
                // the app loads again after recreation.
                return shown != null && shown.isShown() && shown.getControl() != null ? shown : null;
            }
        });
        assertEquals("order_form", form.getControlId());
        assertEquals("Ann", ((STextInputView) view("customer_name")).getText().toString());
    }

    @Test
    public void multiTabControlShowsItsTabs() throws Exception {
        activity = TestUtils.launch();
        FormView home = TestUtils.find(activity.getWindow().getDecorView(), FormView.class);
        // The multi-tab control sits on the home form's second page.
        TestUtils.showPage(home, 1);
        MultiTabView tabs = TestUtils.findControl(home, "info_tabs");
        assertNotNull(tabs);
        StringBuilder titles = new StringBuilder();
        collectTexts(tabs, titles);
        // the third tab's formula hides it
        assertTrue(titles.toString(), titles.toString().contains("Reviews|") && titles.toString().contains("Ask us|"));
        assertFalse(titles.toString(), titles.toString().contains("Staff|"));
    }

    /**
     * Walks the view tree depth-first, appending each shown TextView's text followed by '|'. A
     * view that is not shown is skipped together with its whole subtree, so a tab hidden by its
     * formula adds no title.
     */
    private static void collectTexts(View v, StringBuilder out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            out.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collectTexts(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
