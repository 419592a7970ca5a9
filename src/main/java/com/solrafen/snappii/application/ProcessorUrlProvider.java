package com.solrafen.snappii.application;

import android.content.Context;

import com.the_mobile_app_shop.load_one_app.R;

/**
 * The server address is a setting: the preference "serverUrl" when set, else the string resource
 * serverUrl. Commands go to "<server>/api", form submits to "<server>/processor".
 */
public class ProcessorUrlProvider {
    public static final String PREF_SERVER_URL = "serverUrl";

    private final Context context;

    public ProcessorUrlProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    public String getProcessorUrl() {
        return getServerUrl(context) + "processor";
    }

    public static String getApiUrl(Context context) {
        return getServerUrl(context) + "api";
    }

    private static String getServerUrl(Context context) {
        String url = android.preference.PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_SERVER_URL, null);
        if (url == null) {
            url = context.getString(R.string.serverUrl);
        }
        return url.endsWith("/") ? url : url + "/";
    }
}
