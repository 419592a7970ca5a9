/*
 * Checks that pushes handled by PushListenerService post notifications that open the right screen.
 * deliver turns key/value pairs into a receive intent and runs the service on the test thread,
 * then returns every notification posted so far. Because that list grows with each call, the
 * counts include earlier pushes. The first test also follows an app-update push through the
 * launcher's restart dialog and checks the app is loaded again with an update state. It checks the
 * restart action of the update notification as well. The second test checks that two untapped
 * pushes keep their own texts.
 */
package com.solrafen.snappii.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.TestUtils;
import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.ui.activities.MainActivity;
import com.solrafen.snappii.ui.activities.NotificationViewActivity;
import com.solrafen.snappii.ui.view.form.FormView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PushListenerServiceTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Robolectric's notification manager keeps every notification posted in the test, so the
     * returned list is cumulative.
     */
    private List<Notification> deliver(String... keyValues) {
        Intent intent = new Intent(PushListenerService.ACTION_RECEIVE);
        for (int i = 0; i < keyValues.length; i += 2) {
            intent.putExtra(keyValues[i], keyValues[i + 1]);
        }
        // onHandleIntent is called directly, so the push is handled before deliver reads the
        // notifications.
        Robolectric.buildService(PushListenerService.class, intent).create().get().onHandleIntent(intent);
        ShadowNotificationManager nm = Shadows.shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
        return nm.getAllNotifications();
    }

    @Test
    public void regularPushOpensItsTextAndUpdatePushOffersRestart() throws Exception {
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until a FormView shows, so the app is loaded before any push arrives.
        TestUtils.waitFor(() -> TestUtils.find(launcher.get().getWindow().getDecorView(), FormView.class));
        Notification regular = deliver("id", "7", "payload", "Fresh rye today", "url", "", "image", "").get(0);
        // Unwraps the PendingIntent to the intent it would start, then starts
        // NotificationViewActivity with it and reads the pushed text from its view.
        Intent open = Shadows.shadowOf(regular.contentIntent).getSavedIntent();
        NotificationViewActivity view = Robolectric.buildActivity(NotificationViewActivity.class, open).setup().get();
        assertEquals("Fresh rye today", TestUtils.find(view.getWindow().getDecorView(), TextView.class).getText().toString());

        // A dev-branch update is for the app's owner only; another app's update is not ours.
        assertEquals(1, deliver("appVersion", "9", "appId", "1001", "appType", "dev").size());
        assertEquals(1, deliver("appVersion", "9", "appId", "2002").size());
        // Neither update posted a sticky refresh request on the EventBus.
        assertNull(EventBus.getDefault().getStickyEvent(BusMessages.RefreshAppRequestEvent.class));

        // An update for app 1001 on the regular branch posts a second notification.
        List<Notification> all = deliver("appVersion", "9", "appId", "1001", "appName", "Shop");
        assertEquals(2, all.size());
        // the open launcher offers the restart too; accepted, the app is loaded anew for the update
        ShadowLooper.idleMainLooper();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Shop has been updated. Restart it now?", Shadows.shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Accepting the dialog starts a new MainActivity; that intent is replayed below as the
        // relaunched app.
        Intent accepted = Shadows.shadowOf(launcher.get()).getNextStartedActivity();
        launcher.pause().stop().destroy(); // the restart clears the task
        MainActivity updated = Robolectric.buildActivity(MainActivity.class, accepted).setup().get();
        TestUtils.waitFor(() -> TestUtils.find(updated.getWindow().getDecorView(), FormView.class));
        // The reloaded app's load request records update state 1.
        assertEquals(1, SnappiiApplication.getInstance().getAppModule().getAppLoadRequest().getUpdateState());
        // The order of the two notifications is not relied on; the update is whichever one is not
        // the regular push.
        Notification update = all.get(0) == regular ? all.get(1) : all.get(0);
        // The update notification's first action restarts MainActivity with an AppLoadRequest for
        // app 1001.
        Intent restart = Shadows.shadowOf(update.actions[0].actionIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(1001, ((AppLoadRequest) restart.getSerializableExtra(AppLoadRequest.EXTRA)).getAppId());
        // Sticky events outlive the test in the EventBus singleton, so they are cleared here.
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** A second push while the first is untapped: each notification opens its own text. */
    @Test
    public void eachRegularPushOpensItsOwnText() throws Exception {
        deliver("id", "7", "payload", "Fresh rye today", "url", "", "image", "");
        // Advances the main looper 5 ms and runs its due tasks before the second push arrives.
        ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
        List<Notification> both = deliver("id", "8", "payload", "Oat loaves too", "url", "", "image", "");
        // The second push adds a notification instead of replacing the first.
        assertEquals(2, both.size());
        List<String> texts = new ArrayList<>();
        for (Notification notification : both) {
            texts.add(Shadows.shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("text"));
        }
        assertTrue(texts.toString(), texts.contains("Fresh rye today") && texts.contains("Oat loaves too"));
    }
}
