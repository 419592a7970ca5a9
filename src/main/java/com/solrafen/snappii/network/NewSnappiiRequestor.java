/*
 * Wraps the server's form-post API for the rest of the app: command methods build a parameter map,
 * taken from an ApiRequest or started by commonParams, and pass it through call() or straight to
 * post(). post() sends it on the shared OkHttpClient, turns any non-200 status into an error from
 * apiError, and undoes base64, encryption and compression on the reply. Background work runs on
 * one cached thread pool, and async() hands each result or error to the main looper, checking the
 * destroyed flag at that moment. Replies that become objects go through a Gson fitted with the
 * lenient list and boolean factories, or through org.json for single fields.
 */
package com.solrafen.snappii.network;

import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.ProcessorUrlProvider;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.database.DataSourceCustomCommandResult;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.json.factories.ArrayListAdapterFactory;
import com.solrafen.snappii.json.factories.SnappiiApiAdapterFactory;
import com.solrafen.snappii.network.commands.ApiRequest;
import com.solrafen.snappii.network.commands.CustomListOperationCommand;
import com.solrafen.snappii.network.commands.CustomUserLoginCommand;
import com.solrafen.snappii.network.commands.ForgotPasswordCommand;
import com.solrafen.snappii.network.commands.GetAppConfigCommand;
import com.solrafen.snappii.network.commands.GetAppInfoCommand;
import com.solrafen.snappii.network.commands.GetUserCardsCommand;
import com.solrafen.snappii.network.commands.UserLoginCommand;
import com.solrafen.snappii.network.exceptions.NetworkException;
import com.solrafen.snappii.network.exceptions.ParseResponseException;
import com.solrafen.snappii.network.exceptions.SnappiiApiExceptionHelper;
import com.solrafen.snappii.network.exceptions.SnappiiClientException;
import com.solrafen.snappii.network.transferobjects.CommunityResponse;
import com.solrafen.snappii.network.transferobjects.StartOAuthResponse;
import com.solrafen.snappii.utils.Decompressor;
import com.solrafen.snappii.utils.Encryptor;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SDealValue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs the server commands. Each call posts the command's parameters (or one encrypted "request"
 * field) to the API URL and gives back the reply text, decrypted and decompressed as flagged.
 * Calls taking a handler run in the background and answer on the main thread; with a null handler
 * they run synchronously. After destroy() pending answers are dropped.
 */
public class NewSnappiiRequestor {
    /**
     * Sent as codeVersion in every map commonParams builds.
     */
    public static final int CODE_VERSION = 1;

    /**
     * Shared by every instance; a cached pool adds a thread whenever all are busy and reuses idle
     * ones, so parallel requests don't wait on each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Created on first use by getSharedInstance, under the class lock.
     */
    private static NewSnappiiRequestor sharedInstance;

    /**
     * The app-wide client from HttpClientFactory, with its 30-second connect and 60-second read
     * timeouts.
     */
    private final OkHttpClient client = HttpClientFactory.createHttpClient();
    /**
     * Used both to parse replies and, through toText, to turn non-string parameters into text; the
     * two factories let lists arrive as one object or an empty string and booleans as "True" or
     * 0/1.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapterFactory(new ArrayListAdapterFactory())
            .registerTypeAdapterFactory(new SnappiiApiAdapterFactory())
            .create();
    /**
     * Written by destroy() on the caller's thread and read on the main thread when an answer is
     * delivered, hence volatile; nothing clears it again.
     */
    private volatile boolean destroyed;

    /**
     * Synchronized so two threads asking at once can't each create an instance.
     */
    public static synchronized NewSnappiiRequestor getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new NewSnappiiRequestor();
        }
        return sharedInstance;
    }

    /**
     * Cancels nothing: requests already running still finish, and only their callbacks are
     * skipped.
     */
    public void destroy() {
        destroyed = true;
    }

    /** The user as the server reads it in an "info" parameter. */
    public static JSONObject getUserInfo(UserLoginInfo user) {
        try {
            return new JSONObject().put("id", user.getID()).put("name", user.getName())
                    .put("email", user.getEmail());
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked so callers of this helper need no
            // try block.
            throw new IllegalStateException(e);
        }
    }

    /** Runs any command synchronously and returns the reply text. */
    public String executeCommand(ApiRequest command) throws IOException {
        // A command that names its own endpoint is sent there; otherwise the default API URL is
        // used.
        String url = command.getApiEndpoint() != null ? command.getApiEndpoint() : apiUrl();
        return post(url, command.getParams(), command.isEncrypted(), command.isCompressed());
    }

    /** Datasource commands listSelect, listAdd, listUpdate, listRemove (see stubs/README.md). */
    public String executeDataSourceCommand(String command, Map<String, Object> params) throws IOException {
        // Common fields go in first and the caller's map is laid over them, so a key such as
        // "format" in params replaces the default "json".
        Map<String, Object> all = commonParams(command);
        all.putAll(params);
        // Datasource commands are never encrypted or compressed.
        return post(apiUrl(), all, false, false);
    }

    public String getAppInfo(GetAppInfoCommand command) throws IOException {
        return executeCommand(command);
    }

    public String getAppConfigExt(GetAppConfigCommand command) throws IOException {
        return executeCommand(command);
    }

    /**
     * With a handler this returns null and the answer arrives later on the main thread; with none
     * it blocks and returns the reply or the caught error.
     */
    public SyncCallResult doUserLogin(UserLoginCommand command, AsyncHandler<String> handler) {
        return call(command, handler);
    }

    public SyncCallResult doCustomUserLogin(CustomUserLoginCommand command, AsyncHandler<String> handler) {
        return call(command, handler);
    }

    public SyncCallResult signupUser(String email, String password, String name, String companyId,
                                     String company, String companySize, String phone, String jobTitle,
                                     String memberId, String custom, String appId,
                                     AsyncHandler<String> handler) {
        // Sent encrypted, so all these fields travel inside one encrypted "request" field; any
        // argument left null is dropped by post().
        Map<String, Object> params = commonParams("signup");
        params.put("email", email);
        params.put("password", password);
        params.put("name", name);
        params.put("companyId", companyId);
        params.put("company", company);
        params.put("companySize", companySize);
        params.put("phoneNumber", phone);
        params.put("jobTitle", jobTitle);
        params.put("memberId", memberId);
        params.put("custom", custom);
        params.put("appId", appId);
        return call(apiUrl(), params, true, handler);
    }

    public void getUpdateUser(int userId, String email, String name, String newPassword, String oldPassword,
                              AsyncHandler<String> handler) {
        // Encrypted like signup, so both passwords travel inside the single encrypted request
        // field.
        Map<String, Object> params = commonParams("updateUser");
        params.put("userId", userId);
        params.put("email", email);
        params.put("name", name);
        params.put("newPassword", newPassword);
        params.put("oldPassword", oldPassword);
        call(apiUrl(), params, true, handler);
    }

    public void getForgotPassword(ForgotPasswordCommand command, AsyncHandler<String> handler) {
        call(command, handler);
    }

    public void getUserCards(GetUserCardsCommand command, AsyncHandler<String> handler) throws IOException {
        call(command, handler);
    }

    /**
     * Blocks until the reply comes and parses it into StartOAuthResponse; a reply Gson can't map
     * surfaces as ParseResponseException.
     */
    public StartOAuthResponse startOAuth(Integer datasourceId, Integer consumerId) throws IOException {
        Map<String, Object> params = commonParams("startOAuth");
        params.put("datasourceId", datasourceId);
        params.put("consumerId", consumerId);
        params.put("deviceId", deviceId());
        return parse(post(apiUrl(), params, false, false), StartOAuthResponse.class);
    }

    /** Answers "True" when the device is already authorised for the datasource. */
    public void verifyOAuth(int datasourceId, AsyncHandler<String> handler) {
        // Plain, unencrypted post; the handler receives the raw reply text.
        Map<String, Object> params = commonParams("verifyOAuth");
        params.put("datasourceId", datasourceId);
        params.put("deviceId", deviceId());
        call(apiUrl(), params, false, handler);
    }

    /**
     * Blocking, and the reply body is discarded, so only a non-200 status or a network failure
     * reaches the caller, as an exception.
     */
    public void postActions(String actions, int userId) throws IOException {
        Map<String, Object> params = commonParams("postActions");
        params.put("actions", actions);
        params.put("userId", userId);
        params.put("appDbId", appDbId());
        params.put("deviceId", deviceId());
        post(apiUrl(), params, false, false);
    }

    public SyncCallResult submitPdfForm(String formId, String path, JsonArray data, DatasourceItem item,
                                        AsyncHandler<String> handler) {
        Map<String, Object> params = commonParams("submitPdfForm");
        params.put("appDbId", appDbId());
        params.put("formId", formId);
        params.put("path", path);
        // The JsonArray goes as its JSON text, and the optional item as a JSON object built from
        // its raw values map.
        params.put("data", data.toString());
        if (item != null) {
            params.put("item", new JSONObject(item.getRawValues()).toString());
        }
        return call(apiUrl(), params, false, handler);
    }

    public DataSourceCustomCommandResult executeCustomListOperation(CustomListOperationCommand command)
            throws IOException {
        return parse(executeCommand(command), DataSourceCustomCommandResult.class);
    }

    /**
     * GET or POST of name/value pairs to an outside URL; returns the reply body (with a handler the
     * call runs in the background, answers there and returns null).
     */
    public String executeExternalServerRequest(final String url, final Map<String, String> params,
                                               final String method, AsyncHandler<String> handler) throws IOException {
        // In the background branch the task calls this same method with a null handler, so the
        // request code below runs on the pool thread.
        if (handler != null) {
            async(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    return executeExternalServerRequest(url, params, method, null);
                }
            }, handler);
            return null;
        }
        Request.Builder request = new Request.Builder();
        // The method name is matched ignoring case, and anything other than GET, including null,
        // is sent as a form POST.
        if ("GET".equalsIgnoreCase(method)) {
            HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Pairs are appended as encoded query parameters after any query the URL already
                // has.
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
            request.url(urlBuilder.build());
        } else {
            FormBody.Builder body = new FormBody.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                body.add(entry.getKey(), entry.getValue());
            }
            request.url(url).post(body.build());
        }
        // Try-with-resources closes the response and frees the connection even when the status
        // check throws.
        try (Response response = client.newCall(request.build()).execute()) {
            String body = response.body().string();
            // Unlike post(), any 2xx status passes here and the body is returned as is, with no
            // decryption or decompression.
            if (!response.isSuccessful()) {
                // The error carries the reply body and the HTTP status code.
                throw new NetworkException(body, null, response.code());
            }
            return body;
        }
    }

    public void getNotifications(AsyncHandler<List<SDealValue>> handler) {
        final Map<String, Object> params = commonParams("getNotifications");
        params.put("appDbId", appDbId());
        async(new Callable<List<SDealValue>>() {
            @Override
            public List<SDealValue> call() throws Exception {
                // The reply must be an object with a "deals" array; a missing key throws
                // JSONException, which async() hands to onError.
                JSONArray deals = new JSONObject(post(apiUrl(), params, false, false)).getJSONArray("deals");
                List<SDealValue> result = new ArrayList<>();
                for (int i = 0; i < deals.length(); i++) {
                    JSONObject deal = deals.getJSONObject(i);
                    SDealValue value = new SDealValue();
                    // A deal without "image" gets a null image, while a missing "text" becomes the
                    // empty string that optString returns by default.
                    value.setNotificationImage(deal.optString("image", null));
                    value.setNotificationText(deal.optString("text"));
                    result.add(value);
                }
                return result;
            }
        }, handler);
    }

    /** One page of reviews of a business as JSON {averageRating, totalReviews, reviews:[...]}. */
    public String getReviews(String businessName, double latitude, double longitude, int page) throws IOException {
        Map<String, Object> params = commonParams("getReviews");
        params.put("name", businessName);
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        params.put("page", page);
        // Paired with compressed=true below, so post() skips the first 4 bytes of the reply and
        // decompresses the rest.
        params.put("useCompression", "true");
        return post(apiUrl(), params, false, true);
    }

    public void addReview(String businessName, float rating, String text, String userName,
                          AsyncHandler<String> handler) {
        Map<String, Object> params = commonParams("addReview");
        params.put("name", businessName);
        // A float rating goes through toText, so 4.5f is sent as "4.5".
        params.put("rating", rating);
        params.put("text", text);
        params.put("userName", userName);
        call(apiUrl(), params, false, handler);
    }

    public void addResponse(String questionId, String text, String userName, AsyncHandler<String> handler) {
        Map<String, Object> params = commonParams("addResponse");
        params.put("questionId", questionId);
        params.put("text", text);
        params.put("userName", userName);
        call(apiUrl(), params, false, handler);
    }

    public void getResponses(String questionId, AsyncHandler<List<CommunityResponse>> handler) {
        final Map<String, Object> params = commonParams("getResponses");
        params.put("questionId", questionId);
        async(new Callable<List<CommunityResponse>>() {
            @Override
            public List<CommunityResponse> call() throws Exception {
                // The "responses" value is turned back into JSON text and read by the Gson with
                // the list factory, so a single object there becomes a one-element list.
                String reply = new JSONObject(post(apiUrl(), params, false, false)).get("responses").toString();
                return gson.fromJson(reply, new TypeToken<List<CommunityResponse>>() {
                }.getType());
            }
        }, handler);
    }

    public void getQuestions(AsyncHandler<List<com.solrafen.snappii.network.transferobjects.CommunityQuestion>> handler) {
        final Map<String, Object> params = commonParams("getQuestions");
        async(new Callable<List<com.solrafen.snappii.network.transferobjects.CommunityQuestion>>() {
            @Override
            public List<com.solrafen.snappii.network.transferobjects.CommunityQuestion> call() throws Exception {
                // Same pattern as getResponses, on the "questions" field.
                String reply = new JSONObject(post(apiUrl(), params, false, false)).get("questions").toString();
                return gson.fromJson(reply, new TypeToken<List<com.solrafen.snappii.network.transferobjects.CommunityQuestion>>() {
                }.getType());
            }
        }, handler);
    }

    /** The businesses of a category near a point, each with its addresses. */
    public void getBusinesses(String query, double latitude, double longitude,
                              AsyncHandler<List<com.solrafen.snappii.config.controls.Business>> handler) {
        final Map<String, Object> params = commonParams("getBusinesses");
        params.put("query", query);
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        async(new Callable<List<com.solrafen.snappii.config.controls.Business>>() {
            @Override
            public List<com.solrafen.snappii.config.controls.Business> call() throws Exception {
                // Same pattern again, on the "businesses" field.
                String reply = new JSONObject(post(apiUrl(), params, false, false)).get("businesses").toString();
                return gson.fromJson(reply, new TypeToken<List<com.solrafen.snappii.config.controls.Business>>() {
                }.getType());
            }
        }, handler);
    }

    private SyncCallResult call(ApiRequest command, AsyncHandler<String> handler) {
        String url = command.getApiEndpoint() != null ? command.getApiEndpoint() : apiUrl();
        return call(url, command.getParams(), command.isEncrypted(), command.isCompressed(), handler);
    }

    private SyncCallResult call(String url, Map<String, Object> params, boolean encrypted,
                                AsyncHandler<String> handler) {
        return call(url, params, encrypted, false, handler);
    }

    /**
     * Without a handler, any Exception from post() is stored in the result rather than thrown, so
     * the caller must check exception before using validResponse.
     */
    private SyncCallResult call(final String url, final Map<String, Object> params, final boolean encrypted,
                                final boolean compressed, AsyncHandler<String> handler) {
        if (handler != null) {
            async(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    return post(url, params, encrypted, compressed);
                }
            }, handler);
            // Returns null in async mode; callers must not read a result from it.
            return null;
        }
        SyncCallResult result = new SyncCallResult();
        try {
            result.validResponse = post(url, params, encrypted, compressed);
        } catch (Exception e) {
            result.exception = e;
        }
        return result;
    }

    private <T> void async(final Callable<T> task, final AsyncHandler<T> handler) {
        // Bound to the main looper, so delivery reaches the UI thread whichever thread started the
        // call.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                T result = null;
                Exception error = null;
                try {
                    // A task that returns or throws an Exception leads to exactly one callback,
                    // unless destroyed is set by then.
                    result = task.call();
                } catch (Exception e) {
                    error = e;
                }
                // Copies made final so the posted Runnable can capture them.
                final T finalResult = result;
                final Exception finalError = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked at delivery, not at start: a request begun before destroy()
                        // still runs, but its answer is dropped here.
                        if (destroyed) {
                            return;
                        }
                        if (finalError != null) {
                            handler.onError(finalError);
                        } else {
                            handler.onSuccess(finalResult);
                        }
                    }
                });
            }
        });
    }

    private String post(String url, Map<String, Object> params, boolean encrypted, boolean compressed)
            throws IOException {
        FormBody.Builder body = new FormBody.Builder();
        if (encrypted) {
            // Encrypted mode joins the non-null parameters into a URL-encoded query string, e.g.
            // cmd=signup and name "A B" give cmd=signup&name=A+B, in HashMap iteration order, and
            // encrypts that whole string into the form field "request".
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    // The separator is added only once the builder holds something, so the string
                    // never starts with &.
                    query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(toText(entry.getValue()), "UTF-8"));
                }
            }
            body.add("request", Encryptor.Encrypt(query.toString()));
        } else {
            // Plain mode: each non-null parameter becomes its own form field; null values are
            // skipped in both modes.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    body.add(entry.getKey(), toText(entry.getValue()));
                }
            }
        }
        Request request = new Request.Builder().url(url).post(body.build()).build();
        try (Response response = client.newCall(request).execute()) {
            // The whole body is read before the status check so error replies can be parsed for
            // their message.
            byte[] bytes = response.body().bytes();
            // Only exactly 200 counts as success; a 201 or 204 also goes to apiError.
            if (response.code() != 200) {
                throw apiError(new String(bytes, Charsets.UTF_8), response.code());
            }
            InputStream in = new ByteArrayInputStream(bytes);
            // An encrypted reply is base64 text: it is decoded as a stream and the bytes then
            // decrypted.
            if (encrypted) {
                in = Encryptor.decrypt(BaseEncoding.base64()
                        .decodingStream(new InputStreamReader(in, Charsets.UTF_8)));
            }
            // Decompression comes after decryption; the first 4 bytes of the stream are skipped
            // before the rest goes to Decompressor.
            if (compressed) {
                ByteStreams.skipFully(in, 4);
                in = Decompressor.decompress(in);
            }
            return new String(ByteStreams.toByteArray(in), Charsets.UTF_8);
        } catch (SnappiiClientException e) {
            throw e;
        } catch (IOException | GeneralSecurityException e) {
            // Read, base64 and decryption failures all become one NetworkException with code 0,
            // unlike HTTP errors, which carry the status.
            throw new NetworkException("Network exception", e, 0);
        }
    }

    /**
     * Lets SnappiiApiExceptionHelper build the error from a JSON body; a body that isn't valid
     * JSON, such as an HTML error page with status 500, becomes a NetworkException holding that
     * text and 500.
     */
    private static SnappiiClientException apiError(String body, int code) {
        try {
            return SnappiiApiExceptionHelper.fromResponse(body, code);
        } catch (JSONException e) {
            return new NetworkException(body, e, code);
        }
    }

    /**
     * Gson's runtime parse errors are wrapped with the target class name, so callers see one
     * ParseResponseException type.
     */
    private <T> T parse(String json, Class<T> type) throws ParseResponseException {
        try {
            return gson.fromJson(json, type);
        } catch (RuntimeException e) {
            throw new ParseResponseException(type.getName(), e.getMessage(), e);
        }
    }

    /**
     * Strings pass unchanged; anything else becomes Gson JSON, so the int 7 gives "7" and true
     * gives "true", while a String sent through Gson would gain quotes.
     */
    private String toText(Object value) {
        return value instanceof String ? (String) value : gson.toJson(value);
    }

    /**
     * A fresh mutable map on each call, which callers extend with command-specific fields.
     */
    private static Map<String, Object> commonParams(String command) {
        Map<String, Object> params = new HashMap<>();
        params.put("cmd", command);
        params.put("platform", 2);
        params.put("format", "json");
        params.put("codeVersion", CODE_VERSION);
        params.put("encodeResponse", "false");
        return params;
    }

    /**
     * Looked up on every request rather than stored in a field.
     */
    private static String apiUrl() {
        return ProcessorUrlProvider.getApiUrl(SnappiiApplication.getContext());
    }

    private static String deviceId() {
        return Utils.getDeviceId();
    }

    /**
     * The app id taken from the running application's module, sent as appDbId.
     */
    private static long appDbId() {
        return SnappiiApplication.getInstance().getAppModule().getAppId();
    }
}
