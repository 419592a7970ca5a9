/*
 * Describes one server command: its target endpoint, named parameters, encryption and compression
 * flags, and reply class.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.network.responses.ApiResponse;

import java.util.Map;

public interface ApiRequest<T extends ApiResponse> {
    String getApiEndpoint();

    Map<String, Object> getParams();

    boolean isEncrypted();

    boolean isCompressed();

    Class<T> getResponseType();

    String getCommand();
}
