/*
 * Handles OAuth sign-in for web-service data sources. getOAuthDatasourceId inspects a form control
 * and finds the data source whose OAuth mode is not "none", returning a -100 marker when there is
 * none, and needRegistrationOAuth tests for that marker. startOAuth asks the server for an
 * authentication URL on a background task while a full-screen progress dialog is up. It then opens
 * a full-screen WebView dialog at that URL. The outcome reaches the AsyncHandler through onSuccess
 * or onError, depending on the last path segment of each finished page or on the user cancelling
 * the dialog.
 */
package com.solrafen.snappii.network;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.transferobjects.StartOAuthResponse;
import com.solrafen.snappii.ui.view.FullScreenProgressDialog;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;
import com.the_mobile_app_shop.load_one_app.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class OAuthHelper {

    /**
     * Marker meaning that no OAuth data source was found; callers compare against it through
     * needRegistrationOAuth.
     */
    private static int EMPTY_DATASOURCE_ID = -100;

    /**
     * For a UniversalForm the first action that is a data-source action and points at a web
     * service with an OAuth mode other than "none" wins. For an AdvancedControl only its own data
     * source is checked, and any other control type gets the marker.
     */
    public static int getOAuthDatasourceId(Control formControl) {
        if (formControl instanceof UniversalForm) {
            UniversalForm controlSource = ((UniversalForm) formControl);
            List<FormAction> actions = controlSource.getActions();
            for (FormAction action : actions) {
                DataSource ds = SnappiiApplication.getConfig().getDataSourceById(action.getDataSourceId());
                if (action.isDataSourceAction()
                        && ds != null
                        && DataSource.Type.WEB_SERVICE.equals(ds.getType())
                        && !"none".equals(ds.getWebSettings().getoAuthMode())) {
                    return ds.getId();
                }

            }
        } else if (formControl instanceof AdvancedControl) {
            int dsId = ((AdvancedControl) formControl).getDataSourceId();
            DataSource ds = SnappiiApplication.getConfig().getDataSourceById(dsId);
            if (ds != null
                    && DataSource.Type.WEB_SERVICE.equals(ds.getType())
                    && !"none".equals(ds.getWebSettings().getoAuthMode())) {
                return dsId;
            }
        }

        return EMPTY_DATASOURCE_ID;
    }

    /**
     * True for any id other than -100, including ids of data sources that do not exist.
     */
    public static boolean needRegistrationOAuth(int datasourceId) {
        return EMPTY_DATASOURCE_ID != datasourceId;
    }


    public static void startOAuth(final NewSnappiiRequestor requestor,
                                  final Integer datasourceId,
                                  final Integer consumerId,
                                  final Context context,
                                  final AsyncHandler<String> handler) {
        // onPreExecute and onPostExecute run on the UI thread around the network call in
        // doInBackground, so the progress dialog is always dismissed before the handler is called.
        AsyncTask<Void, Void, StartOAuthResponse> startOAuthTask = new AsyncTask<Void, Void, StartOAuthResponse>() {
            FullScreenProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The context must be an Activity, or this cast throws a ClassCastException.
                progressDialog = FullScreenProgressDialog.show((Activity) context);
            }

            @Override
            protected StartOAuthResponse doInBackground(Void... params) {
                StartOAuthResponse startOAuthResponse = null;

                // Any failure is swallowed and becomes null, which onPostExecute reports as the
                // generic unknown-error message.
                try {
                    startOAuthResponse = requestor.startOAuth(datasourceId, consumerId);
                } catch (Exception ignored) {
                }
                return startOAuthResponse;
            }

            @Override
            protected void onPostExecute(final StartOAuthResponse s) {
                super.onPostExecute(s);
                progressDialog.dismiss();

                // A response without an authentication URL is treated the same as a failed call.
                if (s == null || StringUtils.isEmpty(s.getAuthenticationUrl())) {
                    handler.onError(new RuntimeException(Utils.getLocalString("OAuthUnknownErrorMsg", "Unknown error")));
                } else {
                    showOAuthDialog(s, context, handler);
                }
            }
        };

        startOAuthTask.execute();
    }


    @SuppressLint("SetJavaScriptEnabled")
    private static void showOAuthDialog(final StartOAuthResponse oauthResponse,
                                        final Context context,
                                        final AsyncHandler<String> handler) {

        final Dialog oAuthDialog = new Dialog(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        oAuthDialog.setCancelable(true);
        oAuthDialog.setContentView(R.layout.oauth_dialog);
        oAuthDialog.setTitle(Utils.getLocalString("oAuthTitle", "Authentication Needed"));

        final WebView wv = (WebView) oAuthDialog.findViewById(R.id.oauth_web_view);
        WebSettings settings = wv.getSettings();
        // JavaScript is required by typical provider login pages; form data and passwords are not
        // stored, the cache is bypassed and cookies are cleared first, so each attempt starts
        // without an earlier session.
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setSupportZoom(true);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        removeCookies();

        // Every finished page is checked, and the dialog stays open until a page lands on the
        // success or failure callback segment.
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, final String url) {

                String lastSegment;
                try {
                    URL parsedUrl = new URL(url);
                    String path = parsedUrl.getPath();
                    lastSegment = path.substring(path.lastIndexOf('/') + 1);

                } catch (MalformedURLException e) {
                    oAuthDialog.dismiss();
                    handler.onError(e);
                    return;
                }

                String oauthCallbackSuccessUrl = view.getContext().getString(R.string.oauthCallbackSuccessUrl);
                String oauthCallbackFailureUrl = view.getContext().getString(R.string.oauthCallbackFailureUrl);
                // The user returned by the start call is logged in before the handler is told of
                // success, and the handler receives the full callback URL.
                if (oauthCallbackSuccessUrl.equals(lastSegment)) {
                    oAuthDialog.dismiss();

                    UserLoginInfo user = oauthResponse.getUser();
                    if (user != null) {
                        LoginUtils.loginUser(user, null);
                    }
                    handler.onSuccess(url);
                } else if (oauthCallbackFailureUrl.equals(lastSegment)) {
                    oAuthDialog.dismiss();
                    handler.onError(new RuntimeException(Utils.getLocalString("OAuthUnknownErrorMsg", "Unknown error")));
                }

            }


        });

        /* cancel dialog */
        oAuthDialog.setCancelable(true);
        // Back or outside-touch cancellation is reported as a verification error, so the handler
        // always hears about a closed dialog.
        oAuthDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                handler.onError(new RuntimeException(Utils.getLocalString("OAuthVerificationErrorMsg", "Verification of credentials failed")));
            }
        });

        // The URL is loaded only once the dialog is visible, so the WebView is attached before
        // loading starts.
        oAuthDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                wv.loadUrl(oauthResponse.getAuthenticationUrl());
            }
        });

        oAuthDialog.show();
    }


    private static void removeCookies() {
        CookieManager cookieManager = CookieManager.getInstance();

        if (cookieManager.hasCookies()) {
            // Devices below Lollipop need the older synchronous removeAllCookie; newer ones use
            // removeAllCookies, which runs asynchronously here since no callback is passed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.removeAllCookie();
            } else {

                cookieManager.removeAllCookies(null);
            }
        }
    }

}
