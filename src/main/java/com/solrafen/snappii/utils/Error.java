package com.solrafen.snappii.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class Error {

    private Error() {
    }

    /**
     * The exception's stack trace, with its causes, as text.
     */
    public static String getExceptionDetails(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
