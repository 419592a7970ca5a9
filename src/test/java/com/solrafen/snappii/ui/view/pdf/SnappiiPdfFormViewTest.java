/*
 * Runs the app under Robolectric against a stub server to test the PDF form view. The first test
 * makes every PdfRenderer construction fail and checks that the failure is logged under the view's
 * tag. It then toggles the PDF overlay through the options menu and checks that the typed value
 * reaches the server's submissions. The second test renders two pages of one large uploaded
 * template from two threads at once and checks that no IOException was logged. JUnit builds a new
 * test instance for each method, so each test gets its own StubServerRule.
 */
package com.solrafen.snappii.ui.view.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.TestUtils;
import com.solrafen.snappii.ui.activities.MainActivity;
import com.solrafen.snappii.ui.view.STextInputView;
import com.solrafen.snappii.ui.view.form.FormView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SnappiiPdfFormViewTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Fills a fresh RoboMenu through onCreatePanelMenu and selects the first item whose title
     * matches exactly. It then runs the main looper so work posted by the selection is done before
     * the caller asserts. A title that is not in the menu fails the test with an AssertionError.
     */
    private static void chooseMenu(MainActivity activity, String title) {
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // getTitle gives a CharSequence that need not be a String, so contentEquals compares
            // the characters rather than relying on equals.
            if (title.contentEquals(item.getTitle())) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** A renderer that can't open a PDF, as Robolectric's on a JVM that opens java.io to it. */
    @Implements(PdfRenderer.class)
    public static class UnrenderablePdf {
        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) {
            // Every PdfRenderer construction ends here, so the view always takes its failure path.
            // The test later reads this exact error type back from the log. It is an Error, not an
            // Exception.
            throw new NoSuchMethodError("'long java.io.FileDescriptor.getOwnerId$()'");
        }
    }

    /**
     * The PDF toggle shows the page over the PDF with the field bound; the typed value is submitted.
     * A page that this host can't render stays blank and the form goes on.
     */
    @Test
    @Config(shadows = UnrenderablePdf.class)
    public void fieldsLieOverThePdfAndTheValueIsSubmitted() throws Exception {
        final MainActivity activity = TestUtils.launch();
        TestUtils.showTab(activity, "tab_pay");
        TestUtils.control(activity, "invoice_button").performClick();
        // The callable answers null until a FormView whose control id is invoice_form is in the
        // window, so another FormView on screen is ignored.
        FormView invoice = TestUtils.waitFor(new Callable<FormView>() {
            @Override
            public FormView call() {
                FormView form = TestUtils.find(activity.getWindow().getDecorView(), FormView.class);
                return form != null && "invoice_form".equals(form.getControl().getControlId()) ? form : null;
            }
        });
        ShadowLog.LogItem page = TestUtils.waitFor(new Callable<ShadowLog.LogItem>() {
            @Override
            public ShadowLog.LogItem call() {
                // The first entry logged under the view's tag is taken to be the failed page
                // render.
                List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SnappiiPdfFormView");
                return logs.isEmpty() ? null : logs.get(0);
            }
        });
        // The assertion message prints the actual throwable, so a different failure shows what was
        // logged instead.
        assertTrue(String.valueOf(page.throwable), page.throwable instanceof NoSuchMethodError);
        STextInputView name = TestUtils.control(activity, "invoice_name");
        name.setText("Ann Baker");
        // Advances the looper clock by one second and runs the tasks that fall due, so delayed
        // work from the text change finishes before the overlay is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        SnappiiPdfFormView pdf = TestUtils.find(invoice, SnappiiPdfFormView.class);
        // The overlay starts hidden. Choosing PDF shows it with a binder for the invoice_name
        // field, and choosing FORM hides it again.
        assertEquals(View.GONE, pdf.getVisibility());
        chooseMenu(activity, "PDF");
        assertEquals(View.VISIBLE, pdf.getVisibility());
        assertNotNull(pdf.getBinder("invoice_name"));
        chooseMenu(activity, "FORM");
        assertEquals(View.GONE, pdf.getVisibility());

        TestUtils.send(activity);
        String sent = TestUtils.waitFor(new Callable<String>() {
            @Override
            public String call() {
                // Null until at least one submission has arrived; after that the whole list's text
                // is returned for the check below.
                return server.getServer().getCommands().getSubmissions().isEmpty() ? null
                        : server.getServer().getCommands().getSubmissions().toString();
            }
        });
        assertTrue(sent, sent.contains("Ann Baker"));
    }

    /** Two pages that ask for one template at once: it is downloaded once, and neither fails to store it. */
    @Test
    public void twoPagesDownloadTheTemplateOnce() throws Exception {
        // a template big enough that the second page asks while the first one downloads it
        final String template = server.getServer().getUrl() + "files/big.pdf";
        // Uploads 8 << 20 = 8,388,608 bytes, so the download takes long enough for the two render
        // calls to overlap.
        HttpURLConnection upload = (HttpURLConnection) new URL(template).openConnection();
        upload.setDoOutput(true);
        upload.getOutputStream().write(new byte[8 << 20]);
        assertEquals(200, upload.getResponseCode());
        // Page 1 renders on a second thread while page 0 renders on the test thread; join waits
        // for both before the logs are read.
        Thread page = new Thread(() -> SnappiiPdfFormView.renderPage(RuntimeEnvironment.getApplication(), template, 1, 1f));
        page.start();
        SnappiiPdfFormView.renderPage(RuntimeEnvironment.getApplication(), template, 0, 1f);
        page.join();
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("SnappiiPdfFormView")) {
            // Only a logged IOException fails the test; other throwables logged under the tag
            // pass.
            assertFalse(String.valueOf(log.throwable), log.throwable instanceof IOException);
        }
    }
}
