/*
 * Fetches a report with PDFDownloadTask.download into the downloads cache and, when actions
 * contain SAVE, records it in data source -1 from the background thread. The extension comes from
 * the report type, so the cached file name and the saved content type agree. onPostExecute only
 * closes the progress dialog, so a skipped or failed download shows nothing to the user.
 */
package com.solrafen.snappii.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Downloads a report the server made from a submitted form. With SAVE the report joins the
 * saved form reports (data source -1) with the path of its local copy.
 */
public class SharedReportDownloadTask extends AsyncTask<Void, Void, File> {
    private static final String TAG = SharedReportDownloadTask.class.getSimpleName();
    /**
     * Same id as the built-in Form reports source that Config adds, whose fields match the keys
     * written in save.
     */
    private static final int REPORTS_DATA_SOURCE = -1;

    private final Context context;
    private final SharedReport report;
    private final Set<SharedReport.Action> actions;
    private final boolean showProgress;
    private ProgressDialog progressDialog;

    public SharedReportDownloadTask(Context context, SharedReport report, Set<SharedReport.Action> actions,
                                    boolean showProgress) {
        this.context = context;
        this.report = report;
        this.actions = actions;
        this.showProgress = showProgress;
    }

    @Override
    protected void onPreExecute() {
        if (showProgress) {
            progressDialog = ProgressDialog.show(context, null, Utils.getLocalString("loadingMessage", "Loading..."), true);
        }
    }

    @Override
    protected File doInBackground(Void... params) {
        // Without a URL there is nothing to fetch; null is returned before any storage is touched.
        if (StringUtils.isBlank(report.url)) {
            return null;
        }
        // A blank type defaults to pdf, and Locale.US keeps the lowercasing independent of the
        // device locale, e.g. "PDF" becomes "pdf".
        String extension = StringUtils.defaultIfBlank(report.type, "pdf").toLowerCase(Locale.US);
        File file = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(report.url, extension);
        try {
            PDFDownloadTask.download(report.url, file);
        } catch (IOException e) {
            Log.e(TAG, "Can't download report " + report.url, e);
            return null;
        }
        // Saving happens only after a complete download, so a failed download never adds a report
        // row; actions must not be null.
        if (actions.contains(SharedReport.Action.SAVE)) {
            save(file, extension);
        }
        return file;
    }

    private void save(File file, String extension) {
        Map<String, String> values = new HashMap<>();
        values.put("reportName", StringUtils.defaultIfBlank(report.name, file.getName()));
        values.put("reportContentType", extension);
        // The current time in the device's default zone, written without a zone offset.
        values.put("date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()));
        values.put("formId", report.formId);
        Integer appDbId = SnappiiApplication.getConfig().getAppDbId();
        // A missing app id is stored as a real null, not the text "null".
        values.put("appDbId", appDbId == null ? null : appDbId.toString());
        // The local copy's path is stored alongside the fields Config declares for this source.
        values.put("path", file.getAbsolutePath());
        DataSourceManager.getInstance().add(REPORTS_DATA_SOURCE, values);
    }

    @Override
    protected void onPostExecute(File file) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
