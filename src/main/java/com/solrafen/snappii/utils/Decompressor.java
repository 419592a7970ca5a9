package com.solrafen.snappii.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Protocol compression: a compressed reply is a 4-byte little-endian length of the plain data
 * (skipped by the reader) followed by a gzip stream. This takes the stream after the prefix.
 */
public final class Decompressor {
    private Decompressor() {
    }

    public static InputStream decompress(InputStream in) throws IOException {
        return new GZIPInputStream(in);
    }
}
