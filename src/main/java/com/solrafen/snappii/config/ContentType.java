package com.solrafen.snappii.config;

/**
 * The kind of a file uploaded with a submit, with the MIME type it is stored under.
 */
public enum ContentType {
    IMAGE("image/jpeg"),
    AUDIO("audio/mp4"),
    VIDEO("video/mp4"),
    FILE("application/octet-stream"),
    PDF_REPORT("application/pdf");

    private final String mimeType;

    ContentType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }
}
