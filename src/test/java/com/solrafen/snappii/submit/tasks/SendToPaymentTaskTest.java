/*
 * Pays for a signed-in user's cart rows through the payment submit. The server's payment switch
 * decides between a decline and a payment. pay submits, idles the main looper for about two
 * seconds and returns the dialog message that is shown. The cart lives in data source -2, tied to
 * the user by snappii_userid. A decline leaves the row in place, while a successful payment
 * removes it.
 */
package com.solrafen.snappii.submit.tasks;

import static com.solrafen.snappii.TestUtils.*;
import static org.junit.Assert.*;

import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.ui.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/** Paying for the signed-in user's shopping cart through the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SendToPaymentTaskTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Uses a fixed wait of forty idle rounds with 50 ms sleeps rather than waitFor, because a
     * successful payment shows no dialog and the result is expected to be null.
     */
    private static String pay(android.app.Activity activity) throws Exception {
        ShadowDialog.reset();
        send(activity);
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return dialogMessage();
    }

    @Test
    public void cartIsChargedDeclinedUntilTheGatewayPaysThenCleared() throws Exception {
        MainActivity activity = launch();
        logIn(activity, "demo@example.com", "demo1234");
        int userId = com.solrafen.snappii.SnappiiApplication.getInstance().getUserInfo().getID();
        showTab(activity, "tab_pay");
        // With no cart rows for this user, the payment is refused before anything is charged.
        assertEquals("There is nothing to pay for", pay(activity));

        Map<String, String> bread = new HashMap<>();
        bread.put("snappii_userid", String.valueOf(userId));
        bread.put("Name", "Bread");
        bread.put("Price", "3.10");
        bread.put("Quantity", "2");
        // The row carries the signed-in user's id in snappii_userid.
        assertTrue(DataSourceManager.getInstance().add(-2, bread).isSuccess());
        assertEquals("Your card was declined.", pay(activity));
        // After the decline the cart row is still there.
        assertEquals(1, server.getServer().getCommands().getRows(-2).size());

        // Switches the server to accept payments. The following pay is expected to show no message
        // and to empty data source -2.
        server.getServer().getCommands().setPaymentsPaid(true);
        assertNull(pay(activity));
        assertEquals(0, server.getServer().getCommands().getRows(-2).size());
    }
}
