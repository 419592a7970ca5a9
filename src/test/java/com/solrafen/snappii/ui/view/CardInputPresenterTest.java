package com.solrafen.snappii.ui.view;

import static com.solrafen.snappii.TestUtils.*;
import static org.junit.Assert.*;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.ui.activities.MainActivity;
import com.solrafen.snappii.ui.view.form.FormView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** F1: the signed-in user adds a card; it comes back from the server as the chosen card. */
@RunWith(RobolectricTestRunner.class)
public class CardInputPresenterTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private static void settle() throws Exception {
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    @Test
    public void addedCardIsSavedCopiedToItsDatasourceAndChosen() throws Exception {
        final MainActivity activity = launch();
        logIn(activity, "demo@example.com", "demo1234");
        showTab(activity, "tab_pay");
        settle();
        SCardInputView card = control(activity, "pay_card");
        assertEquals(SCardInputView.CardViewMode.NO_VALUE, card.getMode());
        find(card, Button.class).performClick();
        FormView add = form(activity, "pay_card_card_list_add");
        String[][] fields = {{"Number", "4242424242424241"}, {"ExpMonth", "12"}, {"ExpYear", "2030"}, {"Cvc", "123"}};
        for (String[] field : fields) {
            find(control(activity, "pay_card_card_list_add_" + field[0]), EditText.class).setText(field[1]);
        }
        add.formSubmit();
        settle();
        assertEquals("The card number is invalid", dialogMessage());

        find(control(activity, "pay_card_card_list_add_Number"), EditText.class).setText("4242424242424242");
        add.formSubmit();
        settle();
        activity.onBackPressed();
        settle();
        card = control(activity, "pay_card");
        assertEquals(SCardInputView.CardViewMode.VALUE_SELECTED, card.getMode());
        assertEquals("**** **** **** 4242", ((TextView) ((android.view.ViewGroup) card.getChildAt(1)).getChildAt(0)).getText().toString());
        JsonObject copy = server.getServer().getCommands().getRows(-5).get(0).getAsJsonObject();
        assertEquals("Visa", copy.get("Brand").getAsString());
        assertTrue(copy.get("StripeId").getAsString().startsWith("card_"));
    }
}
