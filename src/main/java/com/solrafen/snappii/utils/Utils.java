package com.solrafen.snappii.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.ui.view.OfflineModeManager;
import com.solrafen.snappii.application.LocalizationProvider;
import com.solrafen.snappii.common.LocalizedString;

import org.apache.commons.lang3.StringUtils;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.UUID;

/**
 * Common helpers: localized texts, device identity, connectivity and currency text.
 */
public final class Utils {

    private static final String DEVICE_PREFS = "device";
    private static final String KEY_DEVICE_ID = "deviceId";

    private Utils() {
    }

    /**
     * The localized text of the key, or the key itself when there is none.
     */
    public static String getLocalString(String key) {
        return getLocalString(key, key);
    }

    public static String getLocalString(LocalizedString text) {
        return text == null ? null : getLocalString(text.getKey(), text.getFallback());
    }

    /**
     * The localized text of the key, or the default when there is none.
     */
    public static String getLocalString(String key, String defaultValue) {
        String value = findLocalString(key);
        return value == null ? defaultValue : value;
    }

    /**
     * The localized text of the key, or the string resource, formatted with the arguments.
     */
    public static String getLocalString(Context context, String key, int resId, Object... args) {
        String value = findLocalString(key);
        if (value == null) {
            return context.getString(resId, args);
        }
        return args.length == 0 ? value : String.format(value, args);
    }

    private static String findLocalString(String key) {
        SnappiiApplication application = SnappiiApplication.getInstance();
        LocalizationProvider provider = application == null ? null : application.getLocalizationProvider();
        return provider == null ? null : provider.getString(key);
    }

    /**
     * False in the app's offline mode too: the submits and requests made then are queued.
     */
    public static boolean isConnected() {
        if (OfflineModeManager.getInstance().isOffline()) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) SnappiiApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The device's Android id, or an id made once for this installation when it has none.
     */
    @SuppressLint("HardwareIds")
    public static synchronized String getDeviceId() {
        Context context = SnappiiApplication.getContext();
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (StringUtils.isNotBlank(id)) {
            return id;
        }
        SharedPreferences prefs = context.getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE);
        id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = guid();
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    /**
     * 1 for a tablet (smallest width of 600 dp or more), 0 for a phone.
     */
    public static int getDeviceType() {
        return SnappiiApplication.getContext().getResources().getConfiguration().smallestScreenWidthDp >= 600 ? 1 : 0;
    }

    public static String guid() {
        return UUID.randomUUID().toString();
    }

    /**
     * The label of the installed package, or the package name when it is unknown.
     */
    public static String getApplicationName(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return pm.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The plain number of a currency text ("$1,234.50" gives "1234.50"); text without digits
     * gives "".
     */
    public static String getBigDecimalFromCurrency(String text) {
        if (text == null) {
            return "";
        }
        char decimal = new java.text.DecimalFormatSymbols().getMonetaryDecimalSeparator();
        StringBuilder sb = new StringBuilder();
        boolean hasDigits = false;
        for (char c : text.toCharArray()) {
            if (Character.isDigit(c)) {
                sb.append(c);
                hasDigits = true;
            } else if (c == decimal && sb.indexOf(".") < 0) {
                sb.append('.');
            } else if (c == '-' && sb.length() == 0) {
                sb.append(c);
            }
        }
        return hasDigits ? sb.toString() : "";
    }

    /**
     * The number as currency text of the device locale; text that is no number stays as it is.
     */
    public static String convertBigDecimalToCurrency(String number) {
        if (StringUtils.isBlank(number)) {
            return "";
        }
        try {
            return NumberFormat.getCurrencyInstance().format(new BigDecimal(number.trim()));
        } catch (NumberFormatException e) {
            return number;
        }
    }
}
