/*
 * A parsed reply exposing its typed data and the server's message.
 */
package com.solrafen.snappii.network.responses;

public interface ApiResponse<T> {
    T getData();

    String getMessage();
}
