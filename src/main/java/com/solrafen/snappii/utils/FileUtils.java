package com.solrafen.snappii.utils;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileUtils {

    private FileUtils() {
    }

    /** A content:// URI another app may read, through the app's file provider. */
    public static Uri convertUriForFileProvider(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
