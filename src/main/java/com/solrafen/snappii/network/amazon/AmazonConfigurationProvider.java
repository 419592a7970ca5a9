/*
 * Supplies the cloud-storage names and a cached credential object. The bucket and tracking-table
 * names come from the configuration when both it and the name are non-null, and from the defaults
 * otherwise. getToken keeps one token reply in a field. It asks the server for a new one through
 * the requestor only when none is cached or its expiration has passed. The method is synchronized,
 * so concurrent callers wait while one refresh runs and then see the renewed token.
 */
package com.solrafen.snappii.network.amazon;

import android.content.Context;

import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.commands.GetAmazonTokenCommand;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Cloud-storage settings plus short-lived credentials, fetched with getAmazonToken and renewed
 * when they expire. The token reply is {"endpoint", "accessKey", "sessionToken", "expiration"
 * (epoch ms)}.
 */
public class AmazonConfigurationProvider {
    private static final String DEFAULT_BUCKET = "app-files";
    private static final String DEFAULT_TRACKING_TABLE = "geotracking";

    private final AmazonConfiguration configuration;
    private final NewSnappiiRequestor requestor;
    private final String appDbId;
    private final String deviceId;
    /**
     * Last parsed token reply. It is null until the first getToken call and is replaced whole on
     * each refresh.
     */
    private JSONObject token;

    public AmazonConfigurationProvider(Context context, AmazonConfiguration configuration,
                                       NewSnappiiRequestor requestor, String appDbId, String deviceId) {
        this.configuration = configuration;
        this.requestor = requestor;
        this.appDbId = appDbId;
        this.deviceId = deviceId;
    }

    String getBucketName() {
        return configuration != null && configuration.getBucketName() != null
                ? configuration.getBucketName() : DEFAULT_BUCKET;
    }

    String getTrackingTableName() {
        return configuration != null && configuration.getTrackingTableName() != null
                ? configuration.getTrackingTableName() : DEFAULT_TRACKING_TABLE;
    }

    synchronized JSONObject getToken() throws IOException {
        // optLong gives 0 when expiration is missing or not a number, so such a token counts as
        // expired. The check uses <=, so expiration 1000 at time 1000 already refreshes.
        if (token == null || token.optLong("expiration") <= System.currentTimeMillis()) {
            String reply = requestor.executeCommand(new GetAmazonTokenCommand.Builder(appDbId, deviceId).build());
            try {
                // Text that isn't a JSON object throws before the assignment, so the old token
                // stays in the field and the failure surfaces as an IOException.
                token = new JSONObject(reply);
            } catch (JSONException e) {
                throw new IOException("Bad token reply", e);
            }
        }
        return token;
    }
}
