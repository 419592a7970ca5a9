/*
 * Gson model for a form-submit reply that can come in two shapes: a "response" object holding a
 * report list and a result text, or a "result" object holding only a value text. getData reads
 * only the "response" shape and is null without it, while getMessage prefers "response" and falls
 * back to "result".
 */
package com.solrafen.snappii.network.responses;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.ui.view.SharedReport;

import java.util.List;

public class SubmitFormResponse implements ApiResponse<List<SharedReport>> {
    @SerializedName("response") private ResponseWrapper response;
    @SerializedName("result") private ResultWrapper result;

    public List<SharedReport> getData() {
        return response != null ? response.getData() : null;
    }

    public String getMessage() {
        return response != null ? response.getMessage() : ((result != null) ? result.getMessage() : null);
    }

    public static class ResultWrapper {
        @SerializedName("value") private String message;

        public String getMessage() {
            return message;
        }
    }

    public static class ResponseWrapper {

        @SerializedName("report") private List<SharedReport> listData;
        @SerializedName("result") private String message;

        public List<SharedReport> getData() {
            return listData;
        }

        public String getMessage() {
            return message;
        }
    }
}
