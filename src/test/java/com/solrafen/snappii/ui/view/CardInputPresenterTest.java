/*
 * Runs the pay form's card input through add, list, edit, pick and delete against the stub server,
 * for a signed-in user and across a change of user. settle lets asynchronous work finish, and
 * addCard fills and sends the add form and goes back. userCards asks the server for the current
 * user's cards directly. Results are checked three ways: the card input's mode and text, the
 * user's cards on the server, and the rows the stub server's commands hold for -5.
 */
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
import com.solrafen.snappii.values.SCardInputValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The signed-in user adds a card; it comes back from the server as the chosen card. */
@RunWith(RobolectricTestRunner.class)
public class CardInputPresenterTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Forty rounds of idling the main looper and sleeping 50 ms, about 2 s in all, give background
     * work time to post its results and the looper time to run them. This is a fixed count, not a
     * condition.
     */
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
        // Before any card is added, the input shows no value.
        assertEquals(SCardInputView.CardViewMode.NO_VALUE, card.getMode());
        find(card, Button.class).performClick();
        form(activity, "pay_card_card_list_add");
        // Each pair is a field suffix and its text. The control id is the add form's id plus an
        // underscore and the suffix, for example pay_card_card_list_add_Number.
        String[][] fields = {{"Number", "4242424242424241"}, {"ExpMonth", "12"}, {"ExpYear", "2030"}, {"Cvc", "123"}};
        for (String[] field : fields) {
            find(control(activity, "pay_card_card_list_add_" + field[0]), EditText.class).setText(field[1]);
        }
        send(activity);
        settle();
        // The first number is refused with this dialog message.
        assertEquals("The card number is invalid", dialogMessage());

        find(control(activity, "pay_card_card_list_add_Number"), EditText.class).setText("4242424242424242");
        send(activity);
        settle();
        // After the valid card is sent, going back returns to the pay form, where the new card
        // must be chosen.
        activity.onBackPressed();
        settle();
        card = control(activity, "pay_card");
        assertEquals(SCardInputView.CardViewMode.VALUE_SELECTED, card.getMode());
        // The card input's second child holds the masked number as its first child, showing only
        // the last four digits.
        assertEquals("**** **** **** 4242", ((TextView) ((android.view.ViewGroup) card.getChildAt(1)).getChildAt(0)).getText().toString());
        // The stub server also keeps a copy of the card among the rows of -5, with its brand and
        // an id that begins with card_.
        JsonObject copy = server.getServer().getCommands().getRows(-5).get(0).getAsJsonObject();
        assertEquals("Visa", copy.get("Brand").getAsString());
        assertTrue(copy.get("StripeId").getAsString().startsWith("card_"));

        // a second card is added from the card list
        find(card, Button.class).performClick();
        // The button of the card list container opens the add form for the second card.
        find(form(activity, "pay_card_card_list_container"), Button.class).performClick();
        addCard(activity, "5555555555554444");
        assertEquals(2, userCards().size());
        // listed at once, and once only when the list is opened again from the card input
        for (int open = 0; open < 2; open++) {
            android.widget.ListView list = find(form(activity, "pay_card_card_list_container"), android.widget.ListView.class);
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
            activity.onBackPressed();
            settle();
            find(control(activity, "pay_card"), Button.class).performClick();
        }
        assertEquals(2, server.getServer().getCommands().getRows(-5).size());

        // the default card deleted, the one left is no default: the next load chooses none and offers to add
        android.widget.ListView cards = find(form(activity, "pay_card_card_list_container"), android.widget.ListView.class);
        waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getCount() == 2);
        // A long press on the first card opens a dialog. Item 1 deletes the card, while item 0
        // opens the update form, as in the last test.
        cards.getOnItemLongClickListener().onItemLongClick(cards, null, 0, 0);
        org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle();
        // The card left is not marked as the default: its defaultCard is 0.
        assertEquals(0, userCards().get(0).getAsJsonObject().get("defaultCard").getAsInt());
        // Signing in as another user and back makes the pay tab load the cards again. With no
        // default card, the input starts with no value.
        signIn(activity, "ann@example.com", "ann12345");
        signIn(activity, "demo@example.com", "demo1234");
        showTab(activity, "tab_pay");
        settle();
        assertEquals(SCardInputView.CardViewMode.NO_VALUE, ((SCardInputView) control(activity, "pay_card")).getMode());
    }

    /** After a change of user the payment form starts afresh and the card list holds that user's cards only. */
    @Test
    public void anotherUserGetsAFreshPaymentFormAndOnlyTheirCards() throws Exception {
        final MainActivity activity = launch();
        logIn(activity, "demo@example.com", "demo1234");
        showTab(activity, "tab_pay");
        settle();
        find(control(activity, "pay_card"), Button.class).performClick();
        addCard(activity, "4242424242424242");
        // After the switch, the pay form must start with no card, although the first user has one.
        signIn(activity, "ann@example.com", "ann12345");
        showTab(activity, "tab_pay");
        settle();
        SCardInputView card = control(activity, "pay_card");
        assertEquals(SCardInputView.CardViewMode.NO_VALUE, card.getMode());
        find(card, Button.class).performClick();
        addCard(activity, "5555555555554444");
        find(control(activity, "pay_card"), Button.class).performClick();
        settle();
        // The second user's list counts only their own card.
        assertEquals(1, find(form(activity, "pay_card_card_list_container"), android.widget.ListView.class).getAdapter().getCount());
    }

    /** Fills the card add form, sends it and goes back. */
    private static void addCard(MainActivity activity, String number) throws Exception {
        form(activity, "pay_card_card_list_add");
        String[][] fields = {{"Number", number}, {"ExpMonth", "12"}, {"ExpYear", "2030"}, {"Cvc", "123"}};
        for (String[] field : fields) {
            find(control(activity, "pay_card_card_list_add_" + field[0]), EditText.class).setText(field[1]);
        }
        // Settling after the send and again after going back lets the save and the return finish
        // before the caller goes on.
        send(activity);
        settle();
        activity.onBackPressed();
        settle();
    }

    /** A saved card's update form (long press in the list) edits it on the server; a tap picks it; Delete removes it there and from -5. */
    @Test
    public void savedCardIsEditedPickedThenDeletedFromTheList() throws Exception {
        final MainActivity activity = launch();
        logIn(activity, "demo@example.com", "demo1234");
        showTab(activity, "tab_pay");
        settle();
        find(control(activity, "pay_card"), Button.class).performClick();
        addCard(activity, "4242424242424242");
        find(control(activity, "pay_card"), Button.class).performClick();
        settle();
        android.widget.ListView list = find(form(activity, "pay_card_card_list_container"), android.widget.ListView.class);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Item 0 of the long-press dialog opens the card's update form.
        org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        form(activity, "pay_card_card_list_update");
        find(control(activity, "pay_card_card_list_update_ExpMonth"), EditText.class).setText("7");
        find(control(activity, "pay_card_card_list_update_ExpYear"), EditText.class).setText("2031");
        send(activity);
        settle();
        JsonObject saved = userCards().get(0).getAsJsonObject();
        // The user's card on the server now has the new month and year, and the copy among the
        // rows of -5 has the new year.
        assertEquals("7/2031", saved.get("expMonth").getAsString() + "/" + saved.get("expYear").getAsString());
        assertEquals("2031", server.getServer().getCommands().getRows(-5).get(0).getAsJsonObject().get("ExpYear").getAsString());

        activity.onBackPressed();
        settle();
        list = find(form(activity, "pay_card_card_list_container"), android.widget.ListView.class);
        // A tap on the card picks it as the pay form's value for pay_card.
        list.getOnItemClickListener().onItemClick(list, null, 0, 0);
        settle();
        SCardInputValue chosen = (SCardInputValue) form(activity, "pay_form").getValue().getValueByControlId("pay_card");
        assertEquals(2031, chosen.getCreditCard().getExpYear());
        find(control(activity, "pay_card"), Button.class).performClick();
        list = find(form(activity, "pay_card_card_list_container"), android.widget.ListView.class);
        settle();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle();
        assertEquals(0, userCards().size());
        assertEquals(0, server.getServer().getCommands().getRows(-5).size());
        // The adapter of the list found earlier is updated in place, so its count drops to zero.
        assertEquals(0, list.getAdapter().getCount());
    }

    /**
     * Runs a GetUserCards command directly for the app id and the current user's id, and returns
     * the card array under cards.card of the JSON reply. The call returns the reply as a string,
     * so it runs on the test thread outside the app's UI.
     */
    private static com.google.gson.JsonArray userCards() throws Exception {
        String reply = com.solrafen.snappii.network.NewSnappiiRequestor.getSharedInstance().executeCommand(
                new com.solrafen.snappii.network.commands.GetUserCardsCommand.GetUserCardsCommandBuilder(
                        String.valueOf(com.solrafen.snappii.SnappiiApplication.getInstance().getAppModule().getAppId()),
                        String.valueOf(com.solrafen.snappii.SnappiiApplication.getInstance().getUserInfo().getID())).build());
        return com.google.gson.JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("cards").getAsJsonArray("card");
    }
}
