/*
 * Converts between the app's API request/response objects and OkHttp messages. toRequest flattens
 * an ApiRequest's parameters into a form body, either as plain fields or as one encrypted field,
 * and logs the body under the caller's requestId. toResponse undoes the transport encoding of the
 * body in a fixed order, base64 plus decryption and then decompression, according to the request's
 * flags. It then parses the JSON with the shared Gson into the request's response class, copying
 * every character read into a log entry. handleAPIError turns a failed response into a thrown
 * client exception.
 */
package com.solrafen.snappii.network;

import android.net.Uri;
import android.util.Log;

import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.solrafen.snappii.network.commands.ApiRequest;
import com.solrafen.snappii.network.exceptions.NetworkException;
import com.solrafen.snappii.network.exceptions.SnappiiApiExceptionHelper;
import com.solrafen.snappii.network.exceptions.SnappiiClientException;
import com.solrafen.snappii.network.responses.ApiResponse;
import com.solrafen.snappii.utils.Decompressor;
import com.solrafen.snappii.utils.Encryptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.apache.commons.io.input.ReaderInputStream;

class ApiConverter {

    private static final String TAG = ApiConverter.class.getSimpleName();

    private final Gson gson;

    ApiConverter(Gson gson){
        this.gson = gson;
    }

    /**
     * Always builds a POST to the endpoint URL; requestId only tags log lines so this request can
     * be matched with the response that LoggingReader logs.
     */
    Request toRequest(ApiRequest apiRequest, long requestId) {
        String apiEndpoint = apiRequest.getApiEndpoint();


        Map<String, Object> params = apiRequest.getParams();
        RequestBody requestBody;
        if (apiRequest.isEncrypted()) {
            requestBody = makeEncryptedRequestBody(apiEndpoint, params, requestId);

        }
        else {
            requestBody = makeSimpleRequestBody(params);

        }

        // Runs after the body is built, so for encrypted requests the logged body is the encrypted
        // "request" field, not the plain parameters.
        requestToLog(apiEndpoint, requestBody, requestId);


        return new Request.Builder()
                .post(requestBody)
                .url(apiEndpoint)
                .build();
    }

    <T extends ApiResponse> T toResponse(ResponseBody responseBody,
                                         ApiRequest<T> apiRequest, long requestId)
            throws Exception {

        Class<T> classT = apiRequest.getResponseType();
        // The decoded character stream is turned back into UTF-8 bytes because decryption and
        // decompression work on byte streams; 8196 is the buffer size handed to ReaderInputStream.
        InputStream in = new ReaderInputStream(responseBody.charStream(), Charsets.UTF_8, 8196);
        InputStream decodedIn = decryptionAndDecompression(in, apiRequest.isEncrypted(),
                apiRequest.isCompressed());

        Reader reader = new LoggingReader(decodedIn, Charsets.UTF_8, requestId);

        // fromJson closes its JsonReader, which closes this LoggingReader and emits the response
        // log line, even when parsing throws.
        return fromJson(reader, classT);
    }

    /**
     * Never returns normally; if the helper cannot build a typed exception from the error body, a
     * NetworkException carrying the raw body, the cause and the HTTP code is thrown instead.
     */
    void handleAPIError(String errorString, int errorCode) throws SnappiiClientException {
        SnappiiClientException snappiiException;
        try {
            snappiiException = SnappiiApiExceptionHelper.fromResponse(errorString,
                    errorCode);
        } catch (Exception e) {
            snappiiException = new NetworkException(errorString, e, errorCode);
        }
        throw snappiiException;
    }

    /**
     * Copies the body into an okio Buffer only to read it as UTF-8 text; a write failure is logged
     * and does not stop the request.
     */
    private void requestToLog(String apiEndpoint, RequestBody requestBody, long requestId) {
        try {
            Buffer buffer = new Buffer();
            requestBody.writeTo(buffer);

            Log.d(TAG, "-> "+requestId+"; apiEndpoint: " + (apiEndpoint) + "; body: " + (buffer.readUtf8()));
        } catch (IOException e) {
            Log.d(TAG, e.getMessage(), e);
        }
    }


    /**
     * Decryption must come before decompression: the body text is base64-decoded, then decrypted,
     * and only the decrypted bytes are decompressed. With both flags false the input stream is
     * returned unchanged.
     */
    private InputStream decryptionAndDecompression(InputStream inputStream, boolean isEncrypted,
                                                   boolean isZip)
            throws Exception {
        InputStream resultStream = null;
        if (inputStream != null) {
            resultStream = inputStream;
            if (isEncrypted) {
                resultStream = Encryptor.decrypt(BaseEncoding.base64()
                        .decodingStream(new InputStreamReader(resultStream, Charsets.UTF_8)));
            }
            if (isZip) {
                // Drops a 4-byte prefix before handing the rest to the decompressor; skipFully
                // throws if fewer than 4 bytes are available.
                ByteStreams.skipFully(resultStream, 4);
                resultStream = Decompressor.decompress(resultStream);
            }
        }
        return resultStream;
    }

    private <T extends ApiResponse> T fromJson(Reader json, Class<T> classT) throws IOException {
        T apiResponse = null;
        if(json != null){
            TypeAdapter<T> adapter = gson.getAdapter(TypeToken.get(classT));
            final JsonReader jsonReader = gson.newJsonReader(json);
            try {
                apiResponse =  adapter.read(jsonReader);
            } finally {
                jsonReader.close();
            }
        }

        return apiResponse;
    }

    private RequestBody makeSimpleRequestBody(Map<String, Object> params) {
        FormBody.Builder requestBodyBuilder = new FormBody.Builder();

        for(Map.Entry<String, Object> stringObjectEntry : params.entrySet()) {
            String name = stringObjectEntry.getKey();
            Object value = stringObjectEntry.getValue();

            String valueStr = toJson(value);
            requestBodyBuilder.add(name, valueStr);
        }

        return requestBodyBuilder.build();
    }

    /**
     * Strings pass through unquoted, while other values become Gson JSON, so "abc" stays abc, 5
     * becomes 5 and a list of 1 and 2 becomes [1,2].
     */
    private String toJson(Object value) {
        return value instanceof String ?
                (String) value
                : gson.toJson(value);
    }

    private RequestBody makeEncryptedRequestBody(String apiEndpoint, Map<String, Object> params, long requestId) {
        Uri.Builder uriBuilder = Uri.parse(apiEndpoint).buildUpon();
        for (String key : params.keySet()) {
            Object value = params.get(key);

            String valueStr = toJson(value);
            uriBuilder.appendQueryParameter(key, valueStr);
        }
        Uri baseUri = uriBuilder.build();

        // The query string from the URI builder is already percent-encoded, e.g. a=1&b=x%20y, and
        // that whole string is what gets encrypted into the single "request" form field.
        String queryParams = baseUri.getEncodedQuery();

        Log.d(TAG, "-> " + requestId);

        String encrypt = Encryptor.Encrypt(queryParams);
        FormBody.Builder requestBodyBuilder = new FormBody.Builder();
        requestBodyBuilder.add("request", encrypt);

        return requestBodyBuilder.build();
    }

    /**
     * Wraps the decoded response so every character the parser pulls is also appended to an
     * in-memory copy; the copy is logged once, on close.
     */
    private class LoggingReader extends InputStreamReader {

        private StringWriter writer = new StringWriter();
        private long requestId;


        LoggingReader(InputStream in, Charset cs, long requestId) {
            super(in, cs);
            this.requestId = requestId;
        }

        @Override
        public int read() throws IOException {
            int read = super.read();
            writer.write(read);
            return read;
        }

        @Override
        public int read(char[] cbuf, int offset, int length) throws IOException {
            int read = super.read(cbuf, offset, length);
            if (read > 0) {
                writer.write(cbuf, offset, read);
            }
            return read;
        }

        @Override
        public void close() throws IOException {
            // Logs whatever was read up to this point, so a parse that stops early logs only the
            // consumed part.
            Log.d(TAG, "<- " + requestId + "; response: " + (writer.toString()));
            writer.close();
            super.close();
        }
    }

}
