/*
 * Builds API request commands: build() gets a fresh command from createNewCommand, writes the
 * shared transport parameters into that command's own map, then returns it. Subclasses override
 * build, call super.build first and add their own keys, so a subclass key with the same name
 * replaces a base value.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.network.NewSnappiiRequestor;

import java.util.Map;

public abstract class CommandBuilder<C extends ApiRequest> {
    private String responseFormat = null;

    public C build() {
        final C command = createNewCommand();
        command.getParams().put("cmd", command.getCommand());
        if (getAppState() != null) {
            command.getParams().put("appState", getAppState());
        }
        command.getParams().put("platform", 2);
        // Any non-null responseFormat selects xml; the default null gives json.
        command.getParams().put("format", responseFormat == null ? "json" : "xml");
        command.getParams().put("codeVersion", NewSnappiiRequestor.CODE_VERSION);
        command.getParams().put("encodeResponse", "false");
        // isCompressed is read after createNewCommand, so a subclass must set compression there
        // for useCompression to be sent.
        if (command.isCompressed()) {
            command.getParams().put("useCompression", "true");
        }
        return command;
    }

    protected <T> T checkNotNull(String field, T value) {
        if (value == null) {
            throw new NullPointerException(String.format("Parameter %s is null", field));
        }
        return value;
    }

    protected void checkArgument(boolean expression, String field) {
        if (!expression) {
            throw new IllegalStateException(String.format("Parameter %s is incorrect", field));
        }
    }

    protected void addNotNullParam(String key, Object param, Map<String, Object> params) {
        checkNotNull(key, param);
        params.put(key, param);
    }

    protected abstract String getAppState();

    protected abstract C createNewCommand();
}
