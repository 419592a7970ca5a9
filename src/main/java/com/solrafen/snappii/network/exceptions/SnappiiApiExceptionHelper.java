package com.solrafen.snappii.network.exceptions;

import com.solrafen.snappii.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public final class SnappiiApiExceptionHelper {

    private SnappiiApiExceptionHelper() {
    }

    /** Reads the server's error body; throws JSONException when the body is no error object. */
    public static SnappiiClientException fromResponse(String body, int httpCode) throws JSONException {
        JSONObject error = new JSONObject(body).getJSONObject("error");
        return new SnappiiApiException(SnappiiApiErrorCode.fromName(error.optString("code")),
                error.optString("message", "HTTP " + httpCode));
    }

    /** The localized text "apiError_<CODE>", or the server's message. */
    public static String getLocalizedMessageError(SnappiiApiException exception) {
        return Utils.getLocalString("apiError_" + exception.getSnappiiApiErrorCode().name(), exception.getMessage());
    }
}
