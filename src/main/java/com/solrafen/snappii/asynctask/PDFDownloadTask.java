/*
 * Downloads a PDF off the main thread and reports the result back on it. onPreExecute shows an
 * indeterminate spinner when asked. doInBackground picks the cache file and calls download.
 * onPostExecute closes the dialog, then shows an error toast or starts a PDF viewer. download is
 * static and package-visible, and SharedReportDownloadTask reuses it.
 */
package com.solrafen.snappii.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.snappii.pdfviewer.PdfViewerIntent;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a PDF into the downloads cache (the file PDFRunListener looks for), optionally with
 * a progress dialog, and optionally opens it afterwards. The result is the file, or null.
 */
public class PDFDownloadTask extends AsyncTask<Void, Void, File> {
    private static final String TAG = PDFDownloadTask.class.getSimpleName();

    private final Context context;
    private final String url;
    private final boolean showProgress;
    private final boolean openWhenDone;
    /**
     * Set only when showProgress is true, so onPostExecute checks it for null before dismissing.
     */
    private ProgressDialog progressDialog;

    public PDFDownloadTask(Context context, String url, boolean showProgress, boolean openWhenDone) {
        this.context = context;
        this.url = url;
        this.showProgress = showProgress;
        this.openWhenDone = openWhenDone;
    }

    @Override
    protected void onPreExecute() {
        if (showProgress) {
            progressDialog = ProgressDialog.show(context, null, Utils.getLocalString("loadingMessage", "Loading..."), true);
        }
    }

    @Override
    protected File doInBackground(Void... params) {
        // The cache file is chosen from url and the pdf extension before any network access
        // happens.
        File file = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(url, "pdf");
        try {
            download(url, file);
            return file;
        } catch (IOException e) {
            Log.e(TAG, "Can't download " + url, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (file == null) {
            Toast.makeText(context, Utils.getLocalString("pdfLoadingErrorMessage", "Can't download PDF."), Toast.LENGTH_LONG).show();
        } else if (openWhenDone) {
            // The viewer gets the absolute file path and a content authority formed as the package
            // name plus ".fileprovider".
            Intent intent = PdfViewerIntent.create(context, file.getAbsolutePath(),
                    context.getPackageName() + ".fileprovider");
            // resolveActivity returns null when no installed app handles the intent; checking
            // first keeps startActivity from throwing ActivityNotFoundException.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            } else {
                Toast.makeText(context, "No PDF viewers found on device", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fetches url into target; the target appears only when the whole file has arrived.
     */
    static void download(String url, File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A sibling file is written first, e.g. target x.pdf is filled as x.pdf.part and renamed
        // only after the last byte.
        File part = new File(target.getPath() + ".part");
        try {
            // Only 200 counts as success; any other status, including a redirect the connection
            // did not follow, throws with the code in the message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            // try-with-resources closes both streams before the rename, so the .part file is fully
            // flushed when it takes the target name.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int read;
                // read returns -1 at end of stream; only the count actually read into the buffer
                // is written each time.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            // renameTo reports failure by returning false instead of throwing, so the false is
            // turned into an IOException here.
            if (!part.renameTo(target)) {
                throw new IOException("Can't write " + target);
            }
        } finally {
            // Runs on success and failure alike: the connection is released, and delete removes
            // any leftover .part; after a successful rename there is none, so it does nothing.
            connection.disconnect();
            part.delete();
        }
    }
}
