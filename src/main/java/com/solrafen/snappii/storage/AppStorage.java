/*
 * Gives access to one app's downloads, media and thumbnails folders under a root directory. The
 * directories are created only when a file path is first requested from them. Cached downloads are
 * named by the MD5 of their URL, so a later request for the same URL gets the same path.
 */
package com.solrafen.snappii.storage;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One app's folders: downloads (cached by URL), media (recordings) and thumbnails.
 */
public class AppStorage {

    private final File root;

    /**
     * Package-private, so instances come from InternalStorageProvider.
     */
    AppStorage(File root) {
        this.root = root;
    }

    /**
     * Each call returns a new Folder, and no directory is created until a file path is requested.
     */
    public Folder downloads() {
        return new Folder(new File(root, "downloads"));
    }

    public Folder media() {
        return new Folder(new File(root, "media"));
    }

    public Folder thumbnails() {
        return new Folder(new File(root, "thumbnails"));
    }

    public static class Folder {
        private final File dir;

        Folder(File dir) {
            this.dir = dir;
        }

        /**
         * mkdirs() runs on every call, and its result is ignored. It does nothing when the
         * directory already exists.
         */
        private File getDir() {
            dir.mkdirs();
            return dir;
        }

        /**
         * Returns a path only; the file itself is not created.
         */
        public File newFile(String name) {
            return new File(getDir(), name);
        }

        /** The file a download of url is kept in: the same URL always gives the same file. */
        public File newCachedFile(String url, String extension) {
            // The name is 32 hex characters, a dot and the extension, so the same url and
            // extension always give the same path.
            return newFile(md5(url) + "." + extension);
        }

        private static String md5(String s) {
            try {
                byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
                StringBuilder sb = new StringBuilder();
                for (byte b : digest) {
                    // Formatter treats a negative byte as unsigned, so each byte becomes exactly
                    // two lowercase hex digits.
                    sb.append(String.format("%02x", b));
                }
                return sb.toString();
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                // MD5 and UTF-8 must be supported on every Java platform, so these checked
                // exceptions are wrapped as unchecked.
                throw new IllegalStateException(e);
            }
        }
    }
}
