package com.solrafen.snappii.utils;

import static com.solrafen.snappii.TestUtils.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.solrafen.snappii.StubServerRule;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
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

        Application app = RuntimeEnvironment.getApplication();
        CrashReportData report = new CrashReportData();
        report.putString(ReportField.STACK_TRACE, "java.lang.IllegalStateException: boom\n\tat Shop.sell");
        new SnappiiEmailIntentSender(ACRA.getConfig()).send(app, report);

        Intent mail = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("errors@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.the_mobile_app_shop.load_one_app.fileprovider", uri.getAuthority());
        File zipped = new File(app.getCacheDir(), "bug_reports/" + uri.getLastPathSegment());
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipped))) {
            assertEquals("logs.html", zip.getNextEntry().getName());
            String html = IOUtils.toString(zip, StandardCharsets.UTF_8);
            assertTrue(html, html.contains("STACK_TRACE") && html.contains("boom<br>\tat Shop.sell"));
        }
    }
}
