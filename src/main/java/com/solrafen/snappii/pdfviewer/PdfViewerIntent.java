package com.solrafen.snappii.pdfviewer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * An intent that opens a local PDF in the device's PDF viewer, handing the file out through the
 * app's FileProvider.
 */
public class PdfViewerIntent {

    public static Intent create(Context context, String path, String fileProviderAuthority) {
        Uri uri = FileProvider.getUriForFile(context, fileProviderAuthority, new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
        return intent;
    }
}
