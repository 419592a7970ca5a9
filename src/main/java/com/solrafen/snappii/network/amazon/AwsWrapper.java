/*
 * Sends files and tracking items to cloud storage with HTTP PUT. init sets a single process-wide
 * instance and fetches the first token, so credential failures surface then; getInstance returns
 * null before init. Each upload builds its URL from the token's endpoint and the provider's bucket
 * or table name. send then attaches the token's access key and session token as headers and throws
 * NetworkException with the HTTP code when the reply is not 2xx.
 */
package com.solrafen.snappii.network.amazon;

import com.solrafen.snappii.network.HttpClientFactory;
import com.solrafen.snappii.network.exceptions.NetworkException;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Cloud storage: files go to "<endpoint>/s3/<bucket>/<key>" and table items to
 * "<endpoint>/dynamo/<table>", signed with the session token of the provider's credentials.
 */
public class AwsWrapper {
    private static AwsWrapper instance;

    private final AmazonConfigurationProvider provider;

    private AwsWrapper(AmazonConfigurationProvider provider) {
        this.provider = provider;
    }

    public static synchronized void init(AmazonConfigurationProvider provider) throws IOException {
        // The instance is replaced before the token is fetched, so a failing getToken leaves the
        // new wrapper installed while the exception goes to the caller.
        instance = new AwsWrapper(provider);
        provider.getToken();
    }

    public static synchronized AwsWrapper getInstance() {
        return instance;
    }

    /** Uploads a file under the key; returns its public URL. */
    public String uploadFile(File file, String key, String contentType) throws IOException {
        // Example: endpoint E, bucket app-files and key a/b.jpg give E/s3/app-files/a/b.jpg.
        // HttpUrl.get throws IllegalArgumentException if the joined text is not a valid URL.
        HttpUrl url = HttpUrl.get(provider.getToken().optString("endpoint") + "/s3/" + provider.getBucketName() + "/" + key);
        send(url, RequestBody.create(MediaType.parse(contentType), file));
        return url.toString();
    }

    /** Stores one item (a JSON object) in the geotracking table. */
    public void putTrackingItem(JSONObject item) throws IOException {
        HttpUrl url = HttpUrl.get(provider.getToken().optString("endpoint") + "/dynamo/" + provider.getTrackingTableName());
        send(url, RequestBody.create(MediaType.parse("application/json"), item.toString()));
    }

    private void send(HttpUrl url, RequestBody body) throws IOException {
        // Fetched per request, so an expired token is renewed before the headers are set.
        JSONObject token = provider.getToken();
        Request request = new Request.Builder().url(url).put(body)
                .header("X-Amz-Access-Key", token.optString("accessKey"))
                .header("X-Amz-Security-Token", token.optString("sessionToken"))
                .build();
        // try-with-resources closes the response, releasing the connection, whether the call
        // succeeded or threw.
        try (Response response = HttpClientFactory.createHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                // isSuccessful covers codes 200 to 299; NetworkException appends the code, as in
                // "(HTTP 403)".
                throw new NetworkException("Storage refused " + url, null, response.code());
            }
        }
    }
}
