/*
 * Builds the getAppInfo request from an app id and a user id. The builder is abstract and
 * self-typed, so a subclass must exist to create one, and build writes both ids after the shared
 * parameters.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.network.NewSnappiiRequestor;

import java.util.HashMap;
import java.util.Map;

public class GetAppInfoCommand extends BaseApiRequest {

    private Map<String, Object> params = new HashMap<>();

    /**
     * The private constructor leaves the nested builder's createNewCommand as the way to make
     * instances.
     */
    private GetAppInfoCommand() {
    }

    @Override
    public Class getResponseType() {
        return null;
    }

    @Override
    public String getCommand() {
        return "getAppInfo";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    public static abstract class BaseGetAppInfoBuilder<T extends BaseGetAppInfoBuilder<T>> extends CommandBuilder<GetAppInfoCommand> {
        private long appId;
        private int userId;

        public BaseGetAppInfoBuilder(long appId, int userId) {
            this.appId = appId;
            this.userId = userId;
        }

        @Override
        protected String getAppState() {
            return null;
        }

        @Override
        public GetAppInfoCommand build() {
            GetAppInfoCommand cmd = super.build();
            Map<String, Object> params = cmd.getParams();

            // The long appId goes under appDbId, and the int userId is boxed into the map.
            params.put("appDbId", appId);
            params.put("userId", userId);
            params.put("codeVersion", NewSnappiiRequestor.CODE_VERSION);
            return cmd;
        }

        @Override
        protected GetAppInfoCommand createNewCommand() {
            // No compression is set, so useCompression is not added.
            return new GetAppInfoCommand();
        }
    }
}
