package com.solrafen.snappii.ui.view.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SnappiiPdfFormViewTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private static void chooseMenu(MainActivity activity, String title) {
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** H1: the PDF toggle shows the page over the PDF with the field bound; the typed value is submitted. */
    @Test
    public void fieldsLieOverThePdfAndTheValueIsSubmitted() throws Exception {
        final MainActivity activity = TestUtils.launch();
        TestUtils.showTab(activity, "tab_pay");
        TestUtils.control(activity, "invoice_button").performClick();
        FormView invoice = TestUtils.waitFor(new Callable<FormView>() {
            @Override
            public FormView call() {
                FormView form = TestUtils.find(activity.getWindow().getDecorView(), FormView.class);
                return form != null && "invoice_form".equals(form.getControl().getControlId()) ? form : null;
            }
        });
        STextInputView name = TestUtils.control(activity, "invoice_name");
        name.setText("Ann Baker");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        SnappiiPdfFormView pdf = TestUtils.find(invoice, SnappiiPdfFormView.class);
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
                return server.getServer().getCommands().getSubmissions().isEmpty() ? null
                        : server.getServer().getCommands().getSubmissions().toString();
            }
        });
        assertTrue(sent, sent.contains("Ann Baker"));
    }
}
