/*
 * Writes the given files into one zip at zipPath, each entry named by the file name alone; zip()
 * returns false instead of throwing when writing fails.
 */
package com.solrafen.snappii.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/** Packs files into one zip archive, each under its own file name. */
public class Compress {
    private static final String TAG = Compress.class.getSimpleName();

    private final String[] files;
    private final String zipPath;

    public Compress(String[] files, String zipPath) {
        this.files = files;
        this.zipPath = zipPath;
    }

    public boolean zip() {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (String path : files) {
                // Two paths with the same file name give a duplicate entry, which makes
                // putNextEntry throw and zip() return false.
                out.putNextEntry(new ZipEntry(new File(path).getName()));
                try (InputStream in = new FileInputStream(path)) {
                    IOUtils.copy(in, out);
                }
                out.closeEntry();
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "zip " + zipPath, e);
            return false;
        }
    }
}
