/*
 * Checks the PDF button on the pay tab. The first tap downloads from the stub server in the
 * background and then starts a viewer, and a later tap reuses the cached file. Offline, with
 * nothing cached, only an error dialog appears. A viewer for application/pdf is installed in the
 * first test only.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.TestUtils;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.activities.MainActivity;
import com.solrafen.snappii.ui.view.SPDFButtonView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PDFRunListenerTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /** The first tap downloads the PDF and opens it; the next opens the cached copy at once. */
    @Test
    public void downloadsThenOpensTheCachedPdf() throws Exception {
        TestUtils.installDeviceApp(Intent.ACTION_VIEW, "application/pdf", null);
        final MainActivity activity = TestUtils.launch();
        TestUtils.showTab(activity, "tab_pay");
        SPDFButtonView button = TestUtils.control(activity, "terms_pdf");

        button.performClick();
        // Right after the tap no activity has started, which shows the download runs
        // asynchronously.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Polls until the viewer intent has started, which happens only after the download.
        Intent viewer = TestUtils.waitFor(new Callable<Intent>() {
            @Override
            public Intent call() {
                return shadowOf(activity).getNextStartedActivity();
            }
        });
        assertEquals("application/pdf", viewer.getType());
        // The cache file is found from the button's PDF URL and the pdf extension. Its bytes must
        // equal the stub server's sample file.
        File cached = InternalStorageProvider.getInstance().getAppStorage().downloads()
                .newCachedFile(button.getValue().getPdfUrl(), "pdf");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/sample.pdf")), Files.readAllBytes(cached.toPath()));

        button.performClick();
        // The second tap starts the viewer at once, with no wait, for the same data URI.
        assertEquals(viewer.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    /** Offline with no cached copy only the error dialog shows. */
    @Test
    public void offlineWithoutCopyShowsTheError() throws Exception {
        MainActivity activity = TestUtils.launch();
        TestUtils.showTab(activity, "tab_pay");
        // A null active network makes the connectivity manager report no connection.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TestUtils.control(activity, "terms_pdf").performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Can't download PDF.", shadowOf(dialog).getMessage().toString());
        // A failed download starts no viewer.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
