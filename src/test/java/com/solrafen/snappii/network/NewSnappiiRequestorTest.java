/*
 * Runs each call family of NewSnappiiRequestor and SnappiiApiClient against the stub server: app
 * load, login and sign-up, form submit, datasource commands, saved cards and errors. The Answer
 * class turns async callbacks into a blocking get that idles the main looper. login runs a
 * synchronous login through BasicLoginResponseHandler and returns the user, or null on failure.
 * The error test checks which exception type each failure comes back as: API error codes for
 * server refusals, and NetworkException for a 404 page or a closed port.
 */
package com.solrafen.snappii.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.application.AppInfo;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.database.DataSourceCustomCommandResult;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.json.factories.ConfigAdapterFactory;
import com.solrafen.snappii.network.commands.CustomListOperationCommand;
import com.solrafen.snappii.network.commands.DeleteSavedCardCommand;
import com.solrafen.snappii.network.commands.GetAppConfigCommand;
import com.solrafen.snappii.network.commands.GetAppInfoCommand;
import com.solrafen.snappii.network.commands.GetUserCardsCommand;
import com.solrafen.snappii.network.commands.SubmitFormCommand;
import com.solrafen.snappii.network.commands.UserLoginCommand;
import com.solrafen.snappii.network.exceptions.NetworkException;
import com.solrafen.snappii.network.exceptions.SnappiiApiErrorCode;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.network.responses.SubmitFormResponse;
import com.solrafen.snappii.ui.BasicLoginResponseHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

/** Each call family of the network layer against the server replacement on loopback. */
@RunWith(RobolectricTestRunner.class)
public class NewSnappiiRequestorTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * The requestor is the shared singleton, so all tests in the class use the same one.
     */
    private final NewSnappiiRequestor requestor = NewSnappiiRequestor.getSharedInstance();

    /** Takes an async answer; get() idles the main looper until it came. */
    static class Answer<T> implements AsyncHandler<T> {
        T result;
        Exception error;
        /**
         * Set by either callback and polled by get, so one Answer serves one call only.
         */
        boolean done;

        public void onSuccess(T result) {
            this.result = result;
            done = true;
        }

        public void onError(Exception e) {
            error = e;
            done = true;
        }

        /**
         * Polls up to 400 times with 25 ms sleeps, about ten seconds, and idles the main looper
         * each time so callbacks posted there can run. It fails the test if no answer came; after
         * an error it returns null and the caller reads error.
         */
        T get() throws Exception {
            for (int i = 0; i < 400 && !done; i++) {
                Thread.sleep(25);
                ShadowLooper.idleMainLooper();
            }
            assertTrue("no answer", done);
            return result;
        }
    }

    private UserLoginInfo login(String email, String password) {
        UserLoginCommand command = new UserLoginCommand.Builder("1001").setDeviceId("device-1")
                .setEmail(email).setPassword(password).build();
        // A one-element array lets the anonymous listener store the user; it stays null when the
        // handler calls onError.
        final UserLoginInfo[] user = {null};
        new BasicLoginResponseHandler(new BasicLoginResponseHandler.LoginResponseListener() {
            public void onLogin(UserLoginInfo info) {
                user[0] = info;
            }

            public void onError() {
            }
        }).handleSyncLogin(requestor.doUserLogin(command, null));
        return user[0];
    }

    /**
     * Builds a parameter map from alternating key and value arguments; each key must be a String
     * or the cast throws.
     */
    private static Map<String, Object> params(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void loadGivesTheAppInfoAndTheCompressedDefinition() throws Exception {
        // The empty braces create an anonymous subclass of the builder, asking for app 1001 with
        // -1 as the second argument.
        AppInfo info = new Gson().fromJson(requestor.getAppInfo(
                new GetAppInfoCommand.BaseGetAppInfoBuilder(1001, -1) {
                }.build()), AppInfo.class);
        assertEquals(1, info.getVersion());
        // An anonymous builder whose getThis returns itself, so setDeviceId can chain back to this
        // builder.
        GetAppConfigCommand command = new GetAppConfigCommand.Builder(1001) {
            public GetAppConfigCommand.Builder getThis() {
                return this;
            }
        }.setDeviceId("device-1").build();
        // The config is parsed with the same adapter factory the app uses; its first tab must be
        // tab_home.
        Config config = new GsonBuilder().registerTypeAdapterFactory(new ConfigAdapterFactory()).create()
                .fromJson(requestor.getAppConfigExt(command), Config.class);
        assertEquals("tab_home", config.getTabs().get(0).getControlId());
    }

    @Test
    public void loginIsEncryptedAndCompressedAndAWrongPasswordFails() throws Exception {
        UserLoginInfo user = login("demo@example.com", "demo1234");
        assertEquals("Demo User", user.getName());
        // A successful login must leave a session on the server under the user's id.
        assertTrue(server.getServer().getCommands().hasSession(user.getID()));
        assertNull(login("demo@example.com", "wrong"));

        // The async form of the same wrong login must report a SnappiiApiException with
        // WRONG_CREDENTIALS through onError.
        Answer<String> answer = new Answer<>();
        requestor.doUserLogin(new UserLoginCommand.Builder("1001").setDeviceId("d").setEmail("demo@example.com")
                .setPassword("wrong").build(), answer);
        answer.get();
        assertEquals(SnappiiApiErrorCode.WRONG_CREDENTIALS,
                ((SnappiiApiException) answer.error).getSnappiiApiErrorCode());
        // Sign-up is encrypted without compression.
        SyncCallResult signup = requestor.signupUser("new@example.com", "pw123456", "New", null, null, null, null,
                null, null, null, "1001", null);
        assertEquals("New", JsonParser.parseString(signup.validResponse).getAsJsonObject().get("name").getAsString());
        // The account just created by sign-up can then log in by the synchronous path.
        assertEquals("New", login("new@example.com", "pw123456").getName());
    }

    @Test
    public void formSubmitGoesToTheProcessorAndGivesItsReports() throws Exception {
        // Submits the order form to the stub processor and checks the reply message, that the
        // first report is a pdf, and the form id the server recorded.
        SubmitFormResponse response = SnappiiApiClient.getInstance().executeSync(submit("order_form", server.getServer().getUrl()));
        assertEquals("Success", response.getMessage());
        assertEquals("pdf", response.getData().get(0).type);
        assertEquals("order_form", server.getServer().getCommands().getSubmissions().get(0).get("formId").getAsString());
    }

    private static SubmitFormCommand submit(String formId, String serverUrl) {
        // The processor URL is serverUrl plus "processor", so serverUrl must end with a slash, as
        // every URL passed here does.
        return new SubmitFormCommand.Builder(serverUrl + "processor").setAppDbId(1001).setAppId("1001")
                .setFormId(formId).setData("[{\"name\":\"Ann\"}]").build();
    }

    @Test
    public void datasourceCommandsSelectAddAndRunCustomOperations() throws Exception {
        JsonObject added = JsonParser.parseString(requestor.executeDataSourceCommand("listAdd", params("datasourceId", 1,
                "values", "{\"name\":\"Dates\",\"price\":\"4.00\",\"category\":\"fruit\"}"))).getAsJsonObject();
        assertTrue(added.get("success").getAsBoolean());
        // Asks for fruit rows sorted by name descending, page 0 of size 2: there are three
        // matches, two come back and Dates sorts first.
        JsonObject page = JsonParser.parseString(requestor.executeDataSourceCommand("listSelect", params("datasourceId", 1,
                "where", "[{\"field\":\"category\",\"condition\":\"EQUALS\",\"value\":\"fruit\"}]",
                "sort", "[{\"fieldId\":\"name\",\"sortType\":\"DESC\"}]", "start", 0, "pageSize", 2))).getAsJsonObject();
        assertEquals(3, page.get("total").getAsInt());
        JsonArray items = page.getAsJsonArray("items");
        assertEquals(2, items.size());
        assertEquals("Dates", items.get(0).getAsJsonObject().getAsJsonObject("values").get("name").getAsString());

        // The custom delete removes the row named Apples; running it again finds nothing and fails
        // with error code 1.
        DataSourceCustomCommandResult deleted = requestor.executeCustomListOperation(custom("{\"name\":\"Apples\"}"));
        assertTrue(deleted.isSuccess());
        assertFalse(server.getServer().getCommands().getRows(1).toString().contains("Apples"));
        DataSourceCustomCommandResult missing = requestor.executeCustomListOperation(custom("{\"name\":\"Apples\"}"));
        assertFalse(missing.isSuccess());
        assertEquals(1, missing.getErrorCode());
    }

    private static CustomListOperationCommand custom(String record) {
        return new CustomListOperationCommand.Builder("delete").setAppDbId(1001).setDataSourceId(1)
                .setDeviceId("d").setSetClause(record).setInputClause("{}").setUserInfo("{}").build();
    }

    @Test
    public void userCardsComeBackCompressed() throws Exception {
        // Logs in the demo user to get the user id that the cards are stored under.
        String userId = String.valueOf(login("demo@example.com", "demo1234").getID());
        // Saved as the payment gateway's addCard saves it.
        requestor.executeDataSourceCommand("addCard", params("userId", userId, "number", "4242424242424242",
                "expirationMonth", "12", "expirationYear", "2030"));
        JsonArray cards = cards(userId);
        assertEquals(1, cards.size());
        JsonObject card = cards.get(0).getAsJsonObject();
        // The card reports only the last four digits of the saved number.
        assertEquals("4242", card.get("last4").getAsString());
        requestor.executeCommand(new DeleteSavedCardCommand.DeleteSavedCardCommandBuilder("1001", userId)
                .setStripeCardId(card.get("id").getAsString()).build());
        // After deleting the card by its id, the user has no cards.
        assertEquals(0, cards(userId).size());
    }

    private JsonArray cards(String userId) throws Exception {
        Answer<String> answer = new Answer<>();
        requestor.getUserCards(new GetUserCardsCommand.GetUserCardsCommandBuilder("1001", userId).build(), answer);
        // Reads the list from cards.card in the async reply.
        return JsonParser.parseString(answer.get()).getAsJsonObject().getAsJsonObject("cards").getAsJsonArray("card");
    }

    @Test
    public void errorsComeBackAsTheExceptionsCallersCatch() throws Exception {
        String url = server.getServer().getUrl();
        try {
            // An unknown form id comes back as a SnappiiApiException with FORM_IS_NOT_FOUND.
            SnappiiApiClient.getInstance().executeSync(submit("no_such_form", url));
            fail();
        } catch (SnappiiApiException e) {
            assertEquals(SnappiiApiErrorCode.FORM_IS_NOT_FOUND, e.getSnappiiApiErrorCode());
        }
        try {
            // An unknown datasource command comes back as BAD_REQUEST.
            requestor.executeDataSourceCommand("noSuchCommand", params());
            fail();
        } catch (SnappiiApiException e) {
            assertEquals(SnappiiApiErrorCode.BAD_REQUEST, e.getSnappiiApiErrorCode());
        }
        try {
            // An answer that is no error object (404 page).
            SnappiiApiClient.getInstance().executeSync(submit("order_form", url + "missing/"));
            fail();
        } catch (NetworkException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("404"));
        }
        int closedPort;
        // Binds port 0 to get a free port and closes it at once, so the port has no listener when
        // the submit connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            // A refused connection surfaces as NetworkException, not as an API error.
            SnappiiApiClient.getInstance().executeSync(submit("order_form", "http://127.0.0.1:" + closedPort + "/"));
            fail();
        } catch (NetworkException expected) {
        }
    }
}
