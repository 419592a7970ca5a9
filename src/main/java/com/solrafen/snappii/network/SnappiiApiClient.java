/*
 * Sends API requests synchronously through one shared OkHttp client and returns the parsed
 * responses. executeSync builds the request through ApiConverter, runs the call and hands the
 * response to parseResponse. parseResponse either raises the server's error as a client exception
 * or converts the body. Every failure leaves as a SnappiiClientException subtype.
 */
package com.solrafen.snappii.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solrafen.snappii.json.factories.ArrayListAdapterFactory;
import com.solrafen.snappii.json.factories.SnappiiApiAdapterFactory;
import com.solrafen.snappii.network.commands.ApiRequest;
import com.solrafen.snappii.network.exceptions.NetworkException;
import com.solrafen.snappii.network.exceptions.ParseResponseException;
import com.solrafen.snappii.network.exceptions.SnappiiClientException;
import com.solrafen.snappii.network.responses.ApiResponse;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class SnappiiApiClient {

    private static SnappiiApiClient instance = null;

    /**
     * Lazily created process-wide instance, so all callers share one HTTP client and one Gson
     * setup.
     */
    public static SnappiiApiClient getInstance() {
        if (instance == null) {
            synchronized (SnappiiApiClient.class) {
                if (instance == null) {
                    instance = new SnappiiApiClient();
                }
            }
        }

        return instance;
    }

    private final ApiConverter apiConverter;
    private final OkHttpClient okHttpClient;

    private SnappiiApiClient() {
        // Extends the factory's client only with a 90-second read timeout, e.g. for slow server
        // responses.
        okHttpClient = HttpClientFactory.createHttpClient().newBuilder()
                .readTimeout(90000, TimeUnit.MILLISECONDS)
                .build();

        // Nulls are serialized, so null fields still appear in request JSON, and dates use the
        // server's fixed format with seven literal zero digits after the seconds.
        Gson gson = new GsonBuilder()
                .serializeNulls()
                .registerTypeAdapterFactory(new ArrayListAdapterFactory())
                .registerTypeAdapterFactory(new SnappiiApiAdapterFactory())
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.0000000Z")
                .create();
        apiConverter = new ApiConverter(gson);
    }

    public <T extends ApiResponse> T executeSync(final ApiRequest<T> apiRequest) throws SnappiiClientException {
        // The current time in milliseconds serves as the id that pairs the request and response
        // log lines; two calls in the same millisecond share an id.
        long requestId = System.currentTimeMillis();
        final Call call = createNewCall(apiRequest, requestId);
        try {
            Response response = call.execute();
            return parseResponse(apiRequest, response, requestId);
        } catch (SnappiiClientException ex) {
            throw ex;
        } catch (Exception e) {
            // Transport failures such as timeouts are wrapped with status code 0, since no HTTP
            // status is available.
            throw new NetworkException("Network exception", e, 0);
        }
    }

    private <T extends ApiResponse> T parseResponse(ApiRequest<T> apiRequest, Response response, long requestId)
            throws SnappiiClientException {
        ResponseBody rawBody = response.body();
        int code = response.code();
        try {
            // Any status other than 200, including other 2xx codes, is read as an error body, and
            // handleAPIError always throws.
            if (code != 200) {
                String respStr = rawBody.string();

                apiConverter.handleAPIError(respStr, code);
            }

            return apiConverter.toResponse(rawBody, apiRequest, requestId);
        } catch (SnappiiClientException ex) {
            throw ex;
        } catch (Exception e) {
            throw new ParseResponseException(apiRequest.getResponseType().getName(), e.getMessage(), e);
        } finally {
            // Runs on every path, so the response body is closed even after an error or a parse
            // failure.
            rawBody.close();
        }
    }

    private Call createNewCall(ApiRequest apiRequest, long requestId) {
        Request request = apiConverter.toRequest(apiRequest, requestId);

        return okHttpClient.newCall(request);
    }

}
