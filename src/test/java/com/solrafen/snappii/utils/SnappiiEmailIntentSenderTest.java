/*
 * Checks the crash-report path from start to end. After launch, ACRA is initialised and carries
 * the loaded app's id as custom data. A handled exception makes ACRA start its SenderService,
 * which the test then runs by hand. The sender starts an ACTION_SEND activity whose stream is a
 * file-provider URI. The file behind that URI, in the cache's bug_reports folder, is a zip whose
 * first entry, logs.html, holds the stack trace.
 */
package com.solrafen.snappii.utils;

import static com.solrafen.snappii.TestUtils.launch;
import static com.solrafen.snappii.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.solrafen.snappii.StubServerRule;

import org.acra.ACRA;
import org.acra.sender.SenderService;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class SnappiiEmailIntentSenderTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void crashReportIsZippedAndMailedToTheAppsErrorAddress() throws Exception {
        launch();
        assertTrue(ACRA.isInitialised());
        // the loaded app's data goes into the reports
        assertEquals("1001", ACRA.getErrorReporter().getCustomData("appId"));

        final Application app = RuntimeEnvironment.getApplication();
        // a crash: ACRA keeps the report and starts its sender service, which Android finds in the manifest
        ACRA.getErrorReporter().handleException(new IllegalStateException("boom"));
        Intent sender;
        // Skips services started for other reasons until ACRA's SenderService appears. If the
        // queue runs empty first, sender is null and the loop fails on getComponent.
        do {
            sender = Shadows.shadowOf(app).getNextStartedService();
        } while (!SenderService.class.getName().equals(sender.getComponent().getClassName()));
        // Recording a started service does not show that it is declared; resolving it through the
        // package manager checks the manifest entry.
        assertNotNull(app.getPackageManager().resolveService(sender, 0));
        // Runs onCreate, then onStartCommand with flags 0 and start id 1, since the service is
        // only recorded when started.
        Robolectric.buildService(SenderService.class, sender).create().startCommand(0, 1);

        Intent mail = waitFor(() -> Shadows.shadowOf(app).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("errors@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.the_mobile_app_shop.load_one_app.fileprovider", uri.getAuthority());
        // The zip is looked up by the URI's last path segment under cache/bug_reports, so the
        // provider's path must map to that folder.
        File zipped = new File(app.getCacheDir(), "bug_reports/" + uri.getLastPathSegment());
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipped))) {
            assertEquals("logs.html", zip.getNextEntry().getName());
            String html = IOUtils.toString(zip, StandardCharsets.UTF_8);
            // The message followed by <br> shows that report lines are joined with HTML line
            // breaks.
            assertTrue(html, html.contains("STACK_TRACE") && html.contains("IllegalStateException: boom<br>"));
        }
    }
}
