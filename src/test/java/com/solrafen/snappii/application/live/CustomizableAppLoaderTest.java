/*
 * Tests loading of a customizable app. The application subclass forces the customizableApp flag
 * on, and each test gets its own temporary copy of the stub data folder, which StubServerRule
 * serves. appInfo rewrites that copy's app-info.json before anything loads. One test starts the
 * real launcher and reads the text it shows. The other calls the loader's three steps directly and
 * checks which exception each mix of expired, billing and trial flags gives.
 */
package com.solrafen.snappii.application.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.TestUtils;
import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.AppLoader;
import com.solrafen.snappii.application.AppLoaderFactoryImpl;
import com.solrafen.snappii.application.exceptions.CustomizableAppExpiredException;
import com.solrafen.snappii.application.exceptions.CustomizableAppOwnerExpiredException;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.MainActivity;
import com.solrafen.snappii.ui.view.form.FormView;
import com.the_mobile_app_shop.load_one_app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

/** A build with R.bool.customizableApp true, against a copy of the sample whose app info the tests set. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CustomizableAppLoaderTest.CustomizableBuild.class)
public class CustomizableAppLoaderTest {

    public static class CustomizableBuild extends SnappiiApplication {
        private Resources resources;

        @Override
        public Resources getResources() {
            // The wrapper is built on first call and cached, so every later call returns the same
            // Resources object over the base assets, metrics and configuration.
            if (resources == null) {
                final Resources base = super.getResources();
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        // Only the customizableApp id is forced to true; for any other id the
                        // answer is the base resources' own, so nothing else about the build
                        // changes.
                        return id == R.bool.customizableApp || super.getBoolean(id);
                    }
                };
            }
            return resources;
        }
    }

    /**
     * Field initializers run in textual order, so data must be declared before the rule that
     * receives it. JUnit makes a new test instance per test method, so each test gets a fresh
     * copy.
     */
    private final File data = copyOfSample();
    @Rule
    public StubServerRule server = new StubServerRule(data);

    private static File copyOfSample() {
        try {
            File dir = Files.createTempDirectory("app").toFile();
            // Copies only the files directly inside stubs/data. For a subfolder, Files.copy makes
            // an empty directory rather than copying its contents.
            for (File file : new File("stubs/data").listFiles()) {
                Files.copy(file.toPath(), new File(dir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return dir;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void appInfo(boolean expired, boolean billing, boolean trial) throws IOException {
        // For example, appInfo(true, true, false) writes "expired": true, "billing": true,
        // "trial": false for app 1001 at version 1.
        String json = "{\"appId\": 1001, \"version\": 1, \"expired\": " + expired + ", \"billing\": " + billing + ", \"trial\": " + trial + "}";
        Files.write(new File(data, "app-info.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the exception from whichever of prepareLoading, init or load throws first, or null
     * once all three finish. The instanceof check confirms that the factory chose the customizable
     * loader for this build.
     */
    private Exception load() {
        AppLoader loader = new AppLoaderFactoryImpl().create(RuntimeEnvironment.getApplication(),
                NewSnappiiRequestor.getSharedInstance(), new AppLoadRequest(1001, 2));
        assertTrue(loader instanceof CustomizableAppLoader);
        try {
            loader.prepareLoading();
            loader.init();
            loader.load(false);
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    @Test
    public void theLauncherRefusesAnAppWhoseOwnersTrialEndedAndSaysSo() throws Exception {
        appInfo(true, true, true);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String shown = TestUtils.waitFor(new Callable<String>() {
            @Override
            public String call() {
                View screen = activity.getWindow().getDecorView();
                TextView view = TestUtils.find(screen, TextView.class);
                // A form is reported as the string "a form", so a wrongly loaded app fails the
                // equality check with a readable value. Otherwise the wait ends on the first
                // TextView in depth-first order once it is shown and has text.
                return TestUtils.find(screen, FormView.class) != null ? "a form"
                        : view != null && view.isShown() && view.getText().length() > 0 ? view.getText().toString() : null;
            }
        });
        assertEquals("The app owner's trial has expired.", shown);
        assertNull(TestUtils.find(activity.getWindow().getDecorView(), FormView.class));
        assertNull(SnappiiApplication.getConfig());
    }

    @Test
    public void expiryIsRefusedByBillingStateAndACurrentAppLoads() throws Exception {
        // The expected mapping is: expired without billing gives CustomizableAppExpiredException,
        // and expired with billing gives CustomizableAppOwnerExpiredException.
        appInfo(true, false, false);
        assertEquals(CustomizableAppExpiredException.class, load().getClass());
        appInfo(true, true, false);
        assertEquals(CustomizableAppOwnerExpiredException.class, load().getClass());
        assertNull(SnappiiApplication.getConfig());

        // An app that is not expired loads even with trial set, and only then does a config with
        // the sample's home_form exist.
        appInfo(false, true, true);
        assertNull(load());
        assertNotNull(SnappiiApplication.getConfig().getControlById("home_form"));
    }

}
