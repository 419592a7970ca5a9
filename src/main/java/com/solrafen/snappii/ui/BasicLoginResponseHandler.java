/*
 * Parses the server's reply into a UserLoginInfo and calls the listener's onLogin with it, or
 * onError. handleSyncLogin treats a null result or one with an error as a failure before any
 * parsing. parseUser is shared with LoginResponseHandler, which handles asynchronous replies
 * itself.
 */
package com.solrafen.snappii.ui;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.SyncCallResult;

/**
 * Turns the server's answer to a login, sign-up or profile update into the user it describes.
 * The user object may come bare or wrapped in "response" and/or "user".
 */
public class BasicLoginResponseHandler {
    private static final String TAG = BasicLoginResponseHandler.class.getSimpleName();

    public interface LoginResponseListener {
        void onLogin(UserLoginInfo userLoginInfo);

        void onError();
    }

    protected final LoginResponseListener listener;

    public BasicLoginResponseHandler(LoginResponseListener listener) {
        this.listener = listener;
    }

    /**
     * Calls the listener before it returns.
     */
    public void handleSyncLogin(SyncCallResult result) {
        if (result == null || result.hasError()) {
            listener.onError();
            return;
        }
        handleResponse(result.validResponse);
    }

    protected void handleResponse(String json) {
        UserLoginInfo user = parseUser(json);
        if (user == null) {
            listener.onError();
        } else {
            listener.onLogin(user);
        }
    }

    static UserLoginInfo parseUser(String json) {
        try {
            JsonElement element = JsonParser.parseString(json);
            // "response" is unwrapped first, then "user" inside whatever that gave. So
            // {"response":{"user":{…}}}, {"user":{…}} and a bare object all reach the user, while
            // a wrapper that is not an object is left in place.
            for (String wrapper : new String[]{"response", "user"}) {
                if (element.isJsonObject() && ((JsonObject) element).get(wrapper) instanceof JsonObject) {
                    element = ((JsonObject) element).get(wrapper);
                }
            }
            // A JSON array, a primitive, or an object with an "error" member is not treated as a
            // user.
            if (!element.isJsonObject() || ((JsonObject) element).has("error")) {
                return null;
            }
            return new Gson().fromJson(element, UserLoginInfo.class);
        } catch (Exception e) {
            Log.e(TAG, "Not a user: " + json, e);
            return null;
        }
    }
}
