/*
 * Maps the server's error-code text to a constant. fromName compares names exactly and
 * case-sensitively, so null, empty or unknown text, e.g. "not_found", gives UNKNOWN.
 */
package com.solrafen.snappii.network.exceptions;

/** Error codes the server sends in {"error":{"code":"...","message":"..."}}. */
public enum SnappiiApiErrorCode {
    UNKNOWN,
    USER_ID_DISABLED,
    APP_IS_DISABLED,
    FORM_IS_NOT_FOUND,
    WRONG_CREDENTIALS,
    USER_EXISTS,
    NOT_FOUND,
    BAD_REQUEST;

    static SnappiiApiErrorCode fromName(String name) {
        for (SnappiiApiErrorCode code : values()) {
            if (code.name().equals(name)) {
                return code;
            }
        }
        return UNKNOWN;
    }
}
