/*
 * Checks that user actions such as tab clicks reach the server as activity commands through
 * UserActivitySenderService. Robolectric only records service starts. runStartedServices therefore
 * drains the recorded intents and, for each one aimed at this service, calls onHandleIntent
 * directly on a newly built service; intents for other services are dropped. The tests switch
 * connectivity through the connectivity shadow and read what the server received.
 */
package com.solrafen.snappii.service;

import static com.solrafen.snappii.TestUtils.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonObject;
import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.ui.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserActivitySenderServiceTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /** Runs the service for the intents the app started for it. */
    private void runStartedServices() {
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop ends when the queue is
        // empty and no intent runs twice.
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (UserActivitySenderService.class.getName().equals(intent.getComponent().getClassName())) {
                // A new service instance handles each intent. The offline test therefore relies on
                // kept actions surviving from one instance to the next.
                Robolectric.buildService(UserActivitySenderService.class, intent).create().get().onHandleIntent(intent);
            }
        }
    }

    @Test
    public void tabClicksAreKeptOfflineAndSentWhenOnline() throws Exception {
        MainActivity activity = launch();
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved before it is cleared, so it can be restored later.
        NetworkInfo online = manager.getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = Shadows.shadowOf(manager);
        // A null active network makes the app see no connection.
        connectivity.setActiveNetworkInfo(null);
        // Discards the intents queued during launch, so that only the tab click's intents run
        // below.
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // the launch's own services
        }
        activity.getWindow().getDecorView().findViewWithTag("tab_order").performClick();
        runStartedServices();
        // While offline, the click must send nothing.
        assertTrue(server.getServer().getCommands().getActivity().isEmpty());

        connectivity.setActiveNetworkInfo(online);
        activity.getWindow().getDecorView().findViewWithTag("tab_products").performClick();
        runStartedServices();
        List<JsonObject> sent = server.getServer().getCommands().getActivity();
        // Back online, a single command carries both clicks: the new tab_products click first,
        // then the kept tab_order click after a comma.
        assertEquals(1, sent.size());
        String actions = sent.get(0).get("actions").getAsString();
        assertTrue(actions, actions.startsWith("ClickedTabNative:tab_products:") && actions.contains(",ClickedTabNative:tab_order:"));
    }

    /** An action handled before the app has loaded is kept and sent with the next one. */
    @Test
    public void actionBeforeTheAppHasLoadedIsSentWithTheNext() throws Exception {
        // This is started before launch, so the app has not loaded when the service handles the
        // action.
        UserActivitySenderService.startActionSendActivity(RuntimeEnvironment.getApplication(),
                Collections.singletonList("ClickedTabNative:tab_home:0"));
        runStartedServices();
        MainActivity activity = launch();
        activity.getWindow().getDecorView().findViewWithTag("tab_products").performClick();
        runStartedServices();
        // The whole list is searched as text because the test does not fix which command carries
        // the early action.
        String sent = server.getServer().getCommands().getActivity().toString();
        assertTrue(sent, sent.contains("ClickedTabNative:tab_home:0"));
    }
}
