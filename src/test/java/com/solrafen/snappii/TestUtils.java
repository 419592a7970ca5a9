package com.solrafen.snappii;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.snappii.ui.activities.MainActivity;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.form.FormView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/** Starts the launcher against the server replacement and finds the views it shows. */
public final class TestUtils {
    private TestUtils() {
    }

    /** Idles the main looper until the condition gives non-null (about 30 s at most, for a loaded machine). */
    public static <T> T waitFor(Callable<T> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper();
            T result = condition.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting");
    }

    public static MainActivity launch() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(new Callable<FormView>() {
            @Override
            public FormView call() {
                return find(activity.getWindow().getDecorView(), FormView.class);
            }
        });
        return activity;
    }

    /** Switches the launcher to a tab and gives its form. */
    public static FormView showTab(final Activity activity, final String tabId) throws Exception {
        SnappiiApplication.getFormManager().changeTab(tabId);
        return waitFor(new Callable<FormView>() {
            @Override
            public FormView call() {
                FormView form = find(activity.getWindow().getDecorView(), FormView.class);
                return form != null && tabId.equals(SnappiiApplication.getFormManager().getCurrentTab())
                        && form.getControl() != null ? form : null;
            }
        });
    }

    /** Swipes the form's pager to the page. */
    public static void showPage(View form, int page) {
        find(form, ViewPager.class).setCurrentItem(page, false);
        ShadowLooper.idleMainLooper();
    }

    /** The view of a control anywhere on the activity's screen. */
    public static <T extends View> T control(Activity activity, String controlId) throws Exception {
        return findControl(activity.getWindow().getDecorView(), controlId);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findControl(View root, String controlId) {
        if (root instanceof SView && controlId.equals(((SView) root).getControlId()) && root.isShown()) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findControl(((ViewGroup) root).getChildAt(i), controlId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A device app (a stand-in activity) that answers the action, with the data type or scheme if given. */
    public static void installDeviceApp(String action, String mimeType, String scheme) throws Exception {
        ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName("device.app", "device.app.Handler" + action.hashCode());
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (mimeType != null) {
            filter.addDataType(mimeType);
        }
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        pm.addIntentFilterForActivity(component, filter);
    }

    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The message of the latest alert dialog while it shows, else null (also while it is still empty). */
    public static String dialogMessage() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.TextView text = dialog == null || !dialog.isShowing() ? null
                : (android.widget.TextView) dialog.findViewById(android.R.id.message);
        return text == null || text.getText().length() == 0 ? null : text.getText().toString();
    }

    /** The form shown for a control id (a tab's or a pushed form's). */
    public static FormView form(final Activity activity, final String controlId) throws Exception {
        return waitFor(new Callable<FormView>() {
            @Override
            public FormView call() {
                FormView form = find(activity.getWindow().getDecorView(), FormView.class);
                return form != null && form.getControl() != null && controlId.equals(form.getControl().getControlId()) ? form : null;
            }
        });
    }

    /** Runs a change of the signed-in user and waits until the launcher has loaded the app anew for it. */
    /** A step of a test. */
    public interface Action {
        void run() throws Exception;
    }

    public static void reloadedAfter(final Activity activity, Action change) throws Exception {
        final Object module = SnappiiApplication.getInstance().getAppModule();
        final FormView form = find(activity.getWindow().getDecorView(), FormView.class);
        change.run();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Object now = SnappiiApplication.getInstance().getAppModule();
                FormView shown = find(activity.getWindow().getDecorView(), FormView.class);
                return now != null && now != module && shown != null && shown != form && shown.getControl() != null;
            }
        });
        ShadowLooper.idleMainLooper();
    }

    /** Signs a user of the server replacement in as the app does (login, then LoginUtils) and waits for the reload. */
    public static com.solrafen.snappii.config.UserLoginInfo signIn(Activity activity, String email, String password) throws Exception {
        String reply = com.solrafen.snappii.network.NewSnappiiRequestor.getSharedInstance().doUserLogin(
                new com.solrafen.snappii.network.commands.UserLoginCommand.Builder(SnappiiApplication.getConfig().getAppId())
                        .setDeviceId(com.solrafen.snappii.utils.Utils.getDeviceId()).setEmail(email).setPassword(password).build(),
                null).validResponse;
        final com.solrafen.snappii.config.UserLoginInfo user =
                new com.google.gson.Gson().fromJson(reply, com.solrafen.snappii.config.UserLoginInfo.class);
        reloadedAfter(activity, () -> com.solrafen.snappii.utils.LoginUtils.loginUser(user, null));
        return user;
    }

    /** Logs a user in through the sample's login form (Account tab), as the user does. */
    public static void logIn(Activity activity, String email, String password) throws Exception {
        FormView login = showTab(activity, "tab_account");
        find(control(activity, "login_email"), android.widget.EditText.class).setText(email);
        find(control(activity, "login_password"), android.widget.EditText.class).setText(password);
        send(activity);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SnappiiApplication.getInstance().getUserInfo().getID() > 0;
            }
        });
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /** Sends the shown form as the user does: taps its send item (Submit or Save) in the action bar. */
    public static void send(final Activity activity) throws Exception {
        waitFor(new Callable<View>() {
            @Override
            public View call() {
                return sendItem(activity);
            }
        }).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The form's send item as the action bar shows it, or null when it shows none. */
    public static View sendItem(Activity activity) {
        ShadowLooper.idleMainLooper();
        return sendItem(activity.getWindow().getDecorView());
    }

    private static View sendItem(View root) {
        if (root instanceof android.support.v7.view.menu.ActionMenuItemView && root.isShown()) {
            CharSequence text = ((android.support.v7.view.menu.ActionMenuItemView) root).getText();
            return "Submit".contentEquals(text) || "Save".contentEquals(text) ? root : null;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = sendItem(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
