/*
 * Supplies the shared parts of a command. The endpoint is looked up from the application context
 * on each call. The encrypted and compressed flags start false and are set by builders.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.ProcessorUrlProvider;
import com.solrafen.snappii.network.responses.ApiResponse;

/** Commands go to the API endpoint of the configured server unless they name their own. */
public abstract class BaseApiRequest<T extends ApiResponse> implements ApiRequest<T> {
    private boolean compressed;
    private boolean encrypted;

    @Override
    public String getApiEndpoint() {
        // Looked up on every call rather than stored at construction, so subclasses that don't
        // override it follow the current setting.
        return ProcessorUrlProvider.getApiUrl(SnappiiApplication.getContext());
    }

    @Override
    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    @Override
    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }
}
