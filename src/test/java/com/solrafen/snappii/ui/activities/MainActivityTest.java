/*
 * Drives MainActivity under Robolectric: the first form and title, the tab bar and its More
 * overflow, back navigation, the options menu, the settings screen and the offline switch. The
 * helpers search the decor view tree. text finds a shown TextView by exact text, and tap climbs
 * from it to a clickable ancestor. shown polls for a FormView with a given control id, reloaded
 * polls for a new home_form instance, and menu builds a fresh options menu. The tests change state
 * through the application singleton or the rule's server, then poll with waitFor instead of
 * assuming a step has already finished.
 */
package com.solrafen.snappii.ui.activities;

import static com.solrafen.snappii.TestUtils.control;
import static com.solrafen.snappii.TestUtils.find;
import static com.solrafen.snappii.TestUtils.launch;
import static com.solrafen.snappii.TestUtils.send;
import static com.solrafen.snappii.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.TestUtils;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.database.orm.FormSubmitTaskHelper;
import com.solrafen.snappii.service.OfflineSubmitService;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.ui.activities.settings.SettingsActivity;
import com.solrafen.snappii.ui.listeners.TabChanger;
import com.solrafen.snappii.ui.view.OfflineModeManager;
import com.solrafen.snappii.ui.view.SOfflineButtonView;
import com.solrafen.snappii.ui.view.STextInputView;
import com.solrafen.snappii.ui.view.form.FormView;
import com.the_mobile_app_shop.load_one_app.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit builds a fresh rule for each test; one test stops this server to make the load fail.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    /** The shown text view with this text, or null. */
    static TextView text(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shown text, or the row or button holding it. */
    static void tap(final Activity activity, final String label) throws Exception {
        View view = waitFor(new Callable<TextView>() {
            @Override
            public TextView call() {
                return text(activity.getWindow().getDecorView(), label);
            }
        });
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Waits until the launcher shows the form of this control. */
    static FormView shown(final Activity activity, final String formId) throws Exception {
        return waitFor(new Callable<FormView>() {
            @Override
            public FormView call() {
                // Only the FormView that find returns is checked against the id; the poll returns
                // null until it matches.
                FormView form = find(activity.getWindow().getDecorView(), FormView.class);
                return form != null && form.getControl() != null && formId.equals(form.getControl().getControlId()) ? form : null;
            }
        });
    }

    /**
     * onCreateOptionsMenu fills a new MenuBuilder on every call, so item visibility reflects the
     * state at that moment rather than the activity's own cached menu.
     */
    static Menu menu(MainActivity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void startShowsTheFirstTabsFormTitleAndTabs() throws Exception {
        MainActivity activity = launch();
        shown(activity, "home_form");
        assertEquals("Welcome", activity.getSupportActionBar().getTitle());
        View screen = activity.getWindow().getDecorView();
        assertTrue(text(screen, "Welcome to the corner shop") != null && text(screen, "Deals") != null);
        // Five tab labels show as checkable items on the bar. Pay is not among them, because it is
        // reached through More.
        for (String tab : new String[]{"Home", "Order", "Products", "Account", "More"}) {
            assertTrue(tab, text(screen, tab) instanceof CheckedTextView);
        }
        assertTrue(((CheckedTextView) text(screen, "Home")).isChecked());
        assertNull(text(screen, "Pay"));

        // The launcher shows what a finished submit reports.
        ActionResult result = new ActionResult();
        result.setSuccess(true);
        result.setResult("Thank you for your order");
        // The message is posted as the submit-results event, and idling the main looper lets the
        // activity show it as a dialog.
        EventBus.getDefault().post(FormSubmitResultsHandler.getEventBusMessage(Collections.singletonList(result)));
        ShadowLooper.idleMainLooper();
        assertEquals("Thank you for your order", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aFailedLoadShowsWhy() throws Exception {
        // Stopping the server before the activity is built makes the initial load fail.
        server.getServer().stop();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView message = waitFor(new Callable<TextView>() {
            @Override
            public TextView call() {
                // The poll waits until the TextView found is visible and has text, which happens
                // once the load error has been written to it.
                TextView view = find(activity.getWindow().getDecorView(), TextView.class);
                return view != null && view.isShown() && view.getText().length() > 0 ? view : null;
            }
        });
        assertTrue(message.getText().toString(), message.getText().toString().startsWith("The app could not be loaded:"));
        assertNull(find(activity.getWindow().getDecorView(), FormView.class));
    }

    /** Waits until the launcher has loaded the app anew and shows its first form again. */
    static void reloaded(final Activity activity, final FormView before) throws Exception {
        // Comparing with the FormView seen before the change tells a fresh load apart from the old
        // screen, since the home_form id alone would already match before the reload.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                FormView form = find(activity.getWindow().getDecorView(), FormView.class);
                return form != before && form != null && form.getControl() != null
                        && "home_form".equals(form.getControl().getControlId());
            }
        });
    }

    @Test
    public void tabsSwitchAndTheRestAreUnderMoreWithALogoutTab() throws Exception {
        // Setting a user with id 7 before launch makes the app load for a signed-in user, so the
        // Log out tab under More is there to tap later.
        SnappiiApplication.getInstance().setUserInfo(new Gson().fromJson("{\"id\":7}", UserLoginInfo.class));
        MainActivity activity = launch();
        tap(activity, "Order");
        FormView order = shown(activity, "order_form");
        View screen = activity.getWindow().getDecorView();
        assertTrue(((CheckedTextView) text(screen, "Order")).isChecked());

        tap(activity, "More");
        // More shows a RecyclerView of the remaining tabs instead of opening a form.
        assertTrue(find(screen, RecyclerView.class).isShown());
        assertTrue(((CheckedTextView) text(screen, "More")).isChecked());
        tap(activity, "Pay");
        shown(activity, "pay_form");
        // A tab opened from the overflow keeps More checked and unchecks Order.
        assertTrue(((CheckedTextView) text(screen, "More")).isChecked());
        assertFalse(((CheckedTextView) text(screen, "Order")).isChecked());
        // An unknown tab is only logged.
        new TabChanger().changeTab("no_such_tab", activity);
        // An id that is not in the config leaves the current tab as tab_pay.
        assertEquals("tab_pay", SnappiiApplication.getFormManager().getCurrentTab());

        // The logout tab signs the user out; the app is loaded anew for nobody.
        tap(activity, "More");
        tap(activity, "Log out");
        // Logout replaces the user with EMPTY_USER straight away, while the reload is awaited
        // separately below.
        assertEquals(UserLoginInfo.EMPTY_USER, SnappiiApplication.getInstance().getUserInfo());
        reloaded(activity, order);
        // After the reload, the first tab is checked again.
        assertTrue(((CheckedTextView) text(screen, "Home")).isChecked());
    }

    @Test
    public void aFormOpensAnotherAndBackReturns() throws Exception {
        MainActivity activity = launch();
        ActionBar bar = activity.getSupportActionBar();
        control(activity, "deals_button").performClick();
        shown(activity, "deals_form");
        // A form opened from another form shows the up arrow; the mask tests only the
        // DISPLAY_HOME_AS_UP bit.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        activity.onBackPressed();
        shown(activity, "home_form");
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // Back on a tab's first form leaves the app.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theMenuFollowsConfigUserAndTabAndOpensSettingsWithTheLoginForm() throws Exception {
        // The controller is kept so that the launcher can be paused, stopped and later restarted
        // around the settings screen.
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = launcher.get();
        FormView home = shown(activity, "home_form");
        Menu menu = menu(activity);
        // For a signed-out user on the first tab, login and settings are visible, and logout and
        // offline are not.
        assertTrue(menu.findItem(R.id.menu_login).isVisible());
        assertFalse(menu.findItem(R.id.menu_logout).isVisible());
        assertTrue(menu.findItem(R.id.menu_settings).isVisible());
        assertFalse(menu.findItem(R.id.menu_offline).isVisible());

        tap(activity, "Order");
        shown(activity, "order_form");
        menu = menu(activity);
        // On the order tab, both login and settings are hidden.
        assertFalse(menu.findItem(R.id.menu_login).isVisible() || menu.findItem(R.id.menu_settings).isVisible());

        tap(activity, "Home");
        shown(activity, "home_form");
        // Selecting settings is handled (true) and starts SettingsActivity. The started intent is
        // captured here and used to build that activity.
        assertTrue(activity.onOptionsItemSelected(menu(activity).findItem(R.id.menu_settings)));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The launcher is stopped, as it would be behind another activity, before settings is
        // built from the captured intent.
        launcher.pause().stop();
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ListView list = waitFor(new Callable<ListView>() {
            @Override
            public ListView call() {
                return find(settings.getWindow().getDecorView(), ListView.class);
            }
        });
        // Settings opens only a login or sign-up control.
        settings.sendBroadcast(new Intent(SettingsActivity.ACTION_OPEN_CONTROL)
                .setPackage(settings.getPackageName()).putExtra("controlId", "order_form"));
        // Idling delivers the broadcast. order_form is not opened, so no FormView appears.
        ShadowLooper.idleMainLooper();
        assertNull(find(settings.getWindow().getDecorView(), FormView.class));
        // The first settings item opens the login form inside the settings screen.
        shadowOf(list).performItemClick(0);
        shown(settings, "login_form");
        assertTrue(control(settings, "login_email") != null && control(settings, "signup_button") != null);
        // the login form's answer shows in Settings, and its sign-up opens there
        find(control(settings, "login_email"), EditText.class).setText("demo@example.com");
        find(control(settings, "login_password"), EditText.class).setText("wrong-pass");
        ShadowLooper.idleMainLooper();
        // Dialogs are cleared so the dialog read below is the answer to this submit.
        ShadowDialog.reset();
        TestUtils.send(settings);
        assertEquals("Wrong e-mail or password", waitFor(TestUtils::dialogMessage));
        // The dialog's context unwraps to the settings activity, so the answer shows there and not
        // on the stopped launcher.
        assertEquals(settings, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
        control(settings, "signup_button").performClick();
        shown(settings, "signup_form");
        // The launcher is resumed before a user is set below.
        launcher.restart().resume();

        // Setting a user makes the launcher load again; reloaded waits for a home form other than
        // the one seen at the start.
        SnappiiApplication.getInstance().setUserInfo(new Gson().fromJson("{\"id\":7}", UserLoginInfo.class));
        reloaded(activity, home);
        menu = menu(activity);
        assertFalse(menu.findItem(R.id.menu_login).isVisible());
        // For a signed-in user, logout replaces login in the menu.
        assertTrue(menu.findItem(R.id.menu_logout).isVisible());
    }

    @Test
    public void theOfflineButtonQueuesSubmitsUntilTheMenuSwitchesBackOnline() throws Exception {
        MainActivity activity = launch();
        tap(activity, "Products");
        shown(activity, "products_form");
        final SOfflineButtonView button = control(activity, "offline_button");
        // The click switches offline mode on. Both the manager and the button state are polled,
        // because the change may take effect later.
        button.performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return OfflineModeManager.getInstance().isOffline() && button.isChecked();
            }
        });
        // While offline, the menu shows the offline item.
        assertTrue(menu(activity).findItem(R.id.menu_offline).isVisible());

        tap(activity, "Home");
        tap(activity, "Order");
        shown(activity, "order_form");
        ((STextInputView) control(activity, "customer_name")).setText("Ann");
        ((STextInputView) control(activity, "customer_email")).setText("ann@example.com");
        send(activity);
        // The helper's unfinished queue is polled; the submit waits there, and the server receives
        // nothing.
        final FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(activity);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !helper.getUnfinished().isEmpty();
            }
        });
        assertTrue(server.getServer().getCommands().getSubmissions().isEmpty());

        // Choosing the offline item is handled and switches the app back online.
        assertTrue(activity.onOptionsItemSelected(menu(activity).findItem(R.id.menu_offline)));
        assertFalse(OfflineModeManager.getInstance().isOffline());
        Intent service;
        // Started services are taken in order until OfflineSubmitService is found or none is left,
        // so services started earlier for other reasons are skipped.
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (service != null && !OfflineSubmitService.class.getName().equals(service.getComponent().getClassName()));
        // Going back online must have started OfflineSubmitService.
        assertNotNull(service);
    }
}
