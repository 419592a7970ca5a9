/*
 * Checks the submit layer below the UI. The first test builds tasks from four actions given in the
 * order email, server, datasource, login. It expects the factory to put login first, then
 * datasource, then the rest in their given order, and to throw for an unknown type. The second
 * checks which API error codes leave a server error recoverable. The third validates card numbers
 * and runs the add-card task directly, first with a failing number and then with a passing one.
 */
package com.solrafen.snappii.submit.tasks;

import static org.junit.Assert.*;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.TestUtils;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.network.exceptions.SnappiiApiErrorCode;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.payments.util.CreditCardValidator;
import com.solrafen.snappii.submit.actionResult.ServerErrorActionResult;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the submit jobs rest on: task order, retry or drop, and card numbers. */
@RunWith(RobolectricTestRunner.class)
public class SubmitRulesTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * submitByDatasource actions get data source id 2 attached; the other types need no extra
     * setup.
     */
    private static FormAction action(String type) {
        FormAction action = new FormAction(type);
        if (type.equals("submitByDatasource")) {
            action.setDataSourceId(2);
        }
        return action;
    }

    @Test
    public void loginRunsFirstThenDatasourceThenTheRestInTheirOrder() throws Exception {
        TestUtils.launch();
        UniversalForm form = (UniversalForm) SnappiiApplication.getConfig().getControlById("order_form");
        List<FormAction> actions = new ArrayList<>(Arrays.asList(action("email"), action("serverRequest"),
                action("submitByDatasource"), action("submitLogin")));
        List<FormSubmitTask> tasks = SubmitTasksFactory.createSubmitTasks(true,
                SubmitUtils.compileSubmitTask(form, new SFormValue("order_form"), actions), form);
        // Only the classes are compared, so the assertion checks the order and the types of the
        // tasks, not their contents.
        List<Class<?>> types = new ArrayList<>();
        for (FormSubmitTask task : tasks) {
            types.add(task.getClass());
        }
        assertEquals(Arrays.<Class<?>>asList(SendToLoginTask.class, SendToDatasourceTask.class, SendToEmailTask.class,
                SendToServerTask.class), types);
        try {
            // An unknown action type makes createTask throw a RuntimeException naming that type;
            // fail() catches the case where it returns normally instead.
            SubmitTasksFactory.createTask(SnappiiApplication.getConfig(), form, action("fax"), null, null, null, true);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Unsupported action type: fax", e.getMessage());
        }
    }

    @Test
    public void serverErrorsAreRetriedUnlessTheUserAppOrFormIsGone() {
        for (SnappiiApiErrorCode code : SnappiiApiErrorCode.values()) {
            // Exactly three codes count as permanent. Since the loop covers every enum value, each
            // other code must stay recoverable.
            boolean drop = code == SnappiiApiErrorCode.USER_ID_DISABLED || code == SnappiiApiErrorCode.APP_IS_DISABLED
                    || code == SnappiiApiErrorCode.FORM_IS_NOT_FOUND;
            ServerErrorActionResult result = new ServerErrorActionResult(new SnappiiApiException(code, "x"));
            assertFalse(result.isSuccess());
            // The code's name is the assertion message, so a failure says which code broke the
            // rule.
            assertEquals(code.name(), !drop, result.isRecoverableAfterError());
        }
    }

    @Test
    public void aCardNumberFailingTheValidatorIsRefusedBeforeTheGateway() throws Exception {
        CreditCardValidator validator = new CreditCardValidator();
        // Spaces and dashes are accepted inside the number. Of the two that give null, one differs
        // from a valid number only in its last digit, and the other is four digits long.
        assertEquals("Visa", validator.getType("4242 4242 4242 4242"));
        assertEquals("MasterCard", validator.getType("5555-5555-5555-4444"));
        assertNull(validator.getType("4242424242424241"));
        assertNull(validator.getType("1234"));

        TestUtils.launch();
        SFormValue card = new SFormValue("card_add_form");
        SValue number = new SValue();
        number.setControlId("card_number");
        number.setTextValue("4242424242424241");
        card.addControlValue(number);
        // The task runs synchronously on the test thread. It is run again after the number
        // changes, and it reads the SValue already held by the card form value.
        AddStripeCardTask task = new AddStripeCardTask(SnappiiApplication.getConfig(), action("submitAddCard"), card);
        task.run();
        assertFalse(task.isSuccessfullyFinished());
        assertEquals("The card number is invalid", task.getResult().getResult());

        // The SValue added to the form is changed in place, so the same task sees the new number.
        number.setTextValue("4242424242424242");
        task.run();
        assertTrue(task.isSuccessfullyFinished());
    }
}
