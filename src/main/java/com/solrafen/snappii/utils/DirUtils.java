/*
 * Empties a directory recursively and keeps the directory itself.
 */
package com.solrafen.snappii.utils;

import java.io.File;

public final class DirUtils {

    private DirUtils() {
    }

    /**
     * Deletes everything inside the directory, keeping the directory itself.
     */
    public static void clearDirectory(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // A directory's children are removed first because delete fails on a directory
                // that isn't empty; a failed delete is ignored.
                clearDirectory(file);
            }
            file.delete();
        }
    }
}
