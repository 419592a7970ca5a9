/*
 * Checks the preload button of the products tab. With no active network it only toasts. With a
 * network it copies all of datasource 1 from the stub server, after which the app is in offline
 * mode and a local query returns every row. The server is first given 1,000 extra rows through
 * plain HTTP posts to its api endpoint, so the copy has to span more than one page.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import static com.solrafen.snappii.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.TestUtils;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.ui.activities.MainActivity;
import com.solrafen.snappii.ui.view.OfflineModeManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** The preload button copies every page of its datasources into the local database. */
@RunWith(RobolectricTestRunner.class)
public class DataPreloadClickListenerTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void preloadCopiesAllPagesAndNeedsAConnection() throws Exception {
        MainActivity activity = TestUtils.launch();
        TestUtils.showTab(activity, "tab_products");
        // The button only exists once the tab is shown, so the lookup is polled until it returns a
        // view.
        View button = waitFor(() -> TestUtils.<View>control(activity, "offline_button"));
        // 1,000 more products on the server only (the list has copied the first three).
        for (int i = 0; i < 1000; i++) {
            // Each POST sends a form-encoded listAdd command whose values are a JSON object,
            // URL-encoded as UTF-8. A reply other than 200 fails the test at once.
            HttpURLConnection post = (HttpURLConnection) new URL(server.getServer().getUrl() + "api").openConnection();
            post.setDoOutput(true);
            post.getOutputStream().write(("cmd=listAdd&datasourceId=1&values=" + URLEncoder.encode("{\"name\":\"Item " + i + "\"}", "UTF-8")).getBytes("UTF-8"));
            assertEquals(200, post.getResponseCode());
            post.disconnect();
        }

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be put back after the offline attempt.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The toast is asserted with no wait, so the refusal for no connection happens
        // synchronously on the click.
        button.performClick();
        assertTrue(ShadowToast.showedToast("No internet connection."));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        button.performClick();
        // The copy runs in the background, so only the completion toast shows when it is done.
        waitFor(() -> ShadowToast.showedToast("Data loading has been successfully finished."));
        // 1,003 rows came in two pages of at most 1,000; offline, the local copy answers with all of them.
        assertTrue(OfflineModeManager.getInstance().isOffline());
        SelectDataQuery query = new SelectDataQuery();
        // A query with only the datasource id set, run synchronously, counts what is held for
        // datasource 1.
        query.setDataSourceId(1);
        assertEquals(1003, DataSourceManager.getInstance().selectSync(query).getItems().size());
    }
}
