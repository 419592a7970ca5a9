/*
 * Walks the Home page geotracking button through a refused permission, a start, a recorded
 * location and a stop, then checks that the sync uploads the point. Binding is wired by hand: a
 * service built with Robolectric is registered as the bind target, so the button's client talks to
 * that same instance. Start and stop commands from the app are only recorded. nextCommand pulls
 * the next one aimed at TrackingService, and the test delivers it with onStartCommand. tap clicks
 * and then idles the main looper, so posted work runs before the asserts. Finally
 * OfflineSubmitService runs, and the server's tracking table is read back over HTTP.
 */
package com.solrafen.snappii.service.geotracking;

import static com.solrafen.snappii.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.TestUtils;
import com.solrafen.snappii.service.OfflineSubmitService;
import com.solrafen.snappii.ui.activities.MainActivity;
import com.solrafen.snappii.ui.view.SGeotrackingButtonView;
import com.the_mobile_app_shop.load_one_app.R;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /** The next command the app sent to TrackingService (not a bind), null if none. */
    private static Intent nextCommand(Application app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Bind intents carry no action, so only intents with an action count as commands. Any
            // other intent read here is dropped from the queue.
            if (TrackingService.class.getName().equals(intent.getComponent().getClassName()) && intent.getAction() != null) {
                return intent;
            }
        }
        return null;
    }

    private static void tap(SGeotrackingButtonView button) {
        button.performClick();
        // Runs the work the click posted to the main thread before the caller checks state.
        ShadowLooper.idleMainLooper();
    }

    /** I2: the Home page's geotracking button asks for the location permission, starts tracking, records a point and stops; the sync uploads it. */
    @Test
    public void geotrackingButtonTracksAndSyncUploads() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // The test creates this instance itself, not the app, so it can call onStartCommand and
        // isTracked directly.
        final TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        // From here on, a bind to TrackingService receives this instance's binder from onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackingService.class), service.onBind(null));
        final MainActivity activity = TestUtils.launch();
        // Waits until the button exists and its client is set; until then the lambda yields null.
        final SGeotrackingButtonView button = waitFor(() -> {
            SGeotrackingButtonView view = TestUtils.control(activity, "geotracking_button");
            return view != null && view.getClient() != null ? view : null;
        });

        // permission refused: the user is told and nothing starts
        tap(button);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Both results are denied, and the request code is the one the tap used.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.permissionsErrorMessage)));
        assertNull(nextCommand(app));
        assertFalse(button.isActivated());
        // a start reaching the service without the permission is dropped with a log line
        service.onStartCommand(new Intent(app, TrackingService.class).setAction("com.solrafen.snappii.ACTION.START")
                .putExtra(TrackingSession.EXTRA, new TrackingSession("20", 1000)), 0, 1);
        waitFor(() -> ShadowLog.getLogsForTag(TrackingService.class.getName()).stream().anyMatch(l -> "Permission denied.".equals(l.msg)));
        assertFalse(service.isTracked("20"));

        // With both location permissions granted, the next tap must record a real start command.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        tap(button);
        // Delivers the start the tap recorded; the startId values 1, 2 and 3 simply rise with each
        // command.
        service.onStartCommand(nextCommand(app), 0, 2);
        waitFor(() -> service.isTracked("20"));
        assertTrue(button.isActivated());
        // Tracking runs in the foreground with a notification whose text confirms it is on.
        assertEquals("Geotracking is turned on", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText().toString());

        List<Location> seen = new ArrayList<>();
        // The callback collects every location the service reports for data source "20".
        service.addCallback((dataSourceId, location) -> seen.add(location), "20");
        Location point = new Location(LocationManager.GPS_PROVIDER);
        point.setLatitude(51.5);
        point.setLongitude(-0.12);
        // A GPS fix at 51.5, -0.12 is pushed through the location manager shadow, and the service
        // must pass it on to the callback.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(point);
        waitFor(() -> !seen.isEmpty());

        tap(button);
        // The second tap records a stop command. After it, the service must leave the foreground
        // and the button must not be activated.
        service.onStartCommand(nextCommand(app), 0, 3);
        waitFor(() -> !service.isTracked("20"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(button.isActivated());

        // Running the offline submit service is the sync that uploads the recorded points.
        Robolectric.buildService(OfflineSubmitService.class).create().startCommand(0, 1);
        String table = waitFor(() -> {
            // Polls the server's tracking table until latitude 51.5 appears, then returns the
            // rows.
            String rows = IOUtils.toString(new URL(server.getServer().getUrl() + "dynamo/tracking"), StandardCharsets.UTF_8);
            return rows.contains("51.5") ? rows : null;
        });
        // The same rows must also hold the longitude and the data source id of the tracked
        // session.
        assertTrue(table, table.contains("-0.12") && table.contains("\"dataSourceId\":\"20\""));
    }
}
