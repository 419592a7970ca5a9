package com.solrafen.snappii.network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/** One connection pool for the app; callers derive their own settings with newBuilder(). */
public final class HttpClientFactory {
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    private HttpClientFactory() {
    }

    public static OkHttpClient createHttpClient() {
        return CLIENT;
    }
}
