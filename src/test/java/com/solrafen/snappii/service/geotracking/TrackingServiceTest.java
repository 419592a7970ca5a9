package com.solrafen.snappii.service.geotracking;

import static com.solrafen.snappii.TestUtils.launch;
import static com.solrafen.snappii.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.service.OfflineSubmitService;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private static Intent command(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), TrackingService.class).setAction("com.solrafen.snappii.ACTION." + action)
                .putExtra(TrackingSession.EXTRA, new TrackingSession("2", 1000)).putExtra("DATA_SOURCE_ID", "2");
    }

    @Test
    public void trackedPointsAreStoredAndUploadedBySync() throws Exception {
        launch();
        Application app = RuntimeEnvironment.getApplication();
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        // no location permission: the start is dropped
        service.onStartCommand(command("START"), 0, 1);
        Thread.sleep(300);
        assertFalse(service.isTracked("2"));

        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service.onStartCommand(command("START"), 0, 2);
        waitFor(() -> service.isTracked("2"));
        assertEquals("Geotracking is turned on", Shadows.shadowOf(Shadows.shadowOf(service).getLastForegroundNotification())
                .getContentText().toString());
        TrackingClient client = ((TrackingService.TrackingBinder) service.onBind(command("CHECK"))).getService();
        List<Location> seen = new ArrayList<>();
        client.addCallback((dataSourceId, location) -> seen.add(location), "2");

        Location point = new Location(LocationManager.GPS_PROVIDER);
        point.setLatitude(51.5);
        point.setLongitude(-0.12);
        point.setTime(System.currentTimeMillis());
        Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(point);
        waitFor(() -> !seen.isEmpty());

        service.onStartCommand(command("STOP"), 0, 3);
        waitFor(() -> !service.isTracked("2"));
        assertTrue(Shadows.shadowOf(service).isForegroundStopped());

        Robolectric.buildService(OfflineSubmitService.class).create().startCommand(0, 1);
        String table = waitFor(() -> {
            String rows = IOUtils.toString(new URL(server.getServer().getUrl() + "dynamo/tracking"), StandardCharsets.UTF_8);
            return rows.contains("51.5") ? rows : null;
        });
        assertTrue(table, table.contains("-0.12"));
    }
}
