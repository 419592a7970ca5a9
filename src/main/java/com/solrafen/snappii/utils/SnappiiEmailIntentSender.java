/*
 * Turns an ACRA crash report into an HTML log page in the app cache, packs it into logs.zip and
 * offers that zip through an email chooser intent. The send method, which implements ReportSender,
 * drives the flow: createLogFile prepares the bug_reports directory and calls saveLogsToFile to
 * write the HTML, then hands the result to Compress. The recipient comes from the ACRA
 * configuration unless the app Config supplies a non-blank error-log address. If the HTML could
 * not be written, no zip is made and no intent is started.
 */
package com.solrafen.snappii.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Set;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.config.ACRAConfiguration;
import org.acra.model.Element;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class SnappiiEmailIntentSender implements ReportSender {

    private static final String TAG = SnappiiEmailIntentSender.class.getName();

    /**
     * ACRA configuration passed in by the constructor; only its mailTo() value is read here, as
     * the default recipient.
     */
    private final ACRAConfiguration config;

    public SnappiiEmailIntentSender(ACRAConfiguration config) {
        this.config = config;
    }

    @Override
    public void send(Context context, CrashReportData errorContent) throws ReportSenderException {

        // A null result means the HTML log failed, so the whole send is skipped quietly without
        // throwing ReportSenderException.
        File zipFile = createLogFile(context, errorContent);

        if (zipFile != null) {
            Uri uri = FileProvider.getUriForFile(context, "com.the_mobile_app_shop.load_one_app.fileprovider", zipFile);
            String packageName = context.getPackageName();
            String email = this.config.mailTo();
            // The app Config may be null, for example before it is loaded, and then the ACRA
            // address is kept. A blank configured address also falls back to it.
            Config config = SnappiiApplication.getConfig();
            if (config != null) {
                String mail = config.getErrorLogsEmail();
                if (org.apache.commons.lang3.StringUtils.isNotBlank(mail)) {
                    email = mail;
                }
            }

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // NEW_TASK is needed because the context passed by ACRA need not be an Activity, and
            // starting an activity from a non-Activity context requires this flag.
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Lets the mail app that receives the intent read the FileProvider content URI of the
            // zip, which it could not open otherwise.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Bug report. App: " + Utils.getApplicationName(context, packageName));

            String text = "Device: " + Build.MODEL + "\n" +
                    "Bug description: ";
            emailIntent.putExtra(Intent.EXTRA_TEXT, text);

            String[] extraEmail = new String[]{email};
            emailIntent.putExtra(Intent.EXTRA_EMAIL, extraEmail);

            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

            context.startActivity(emailIntent);
        }
    }

    /**
     * Each call wipes or creates the bug_reports directory, so only the newest report is kept. It
     * returns the logs.zip file, or null when the HTML step failed.
     */
    private File createLogFile(Context context, CrashReportData errorContent) {
        File bugDir = new File(context.getCacheDir(), "bug_reports");

        File zipFile = null;
        if (!bugDir.exists()) {
            bugDir.mkdirs();
        } else {
            DirUtils.clearDirectory(bugDir);
        }

        File infoFile = saveLogsToFile(bugDir, errorContent);
        if ((infoFile != null) && infoFile.exists()) {
            zipFile = new File(bugDir, "logs.zip");
            // Compress is given the HTML path as its only input and the logs.zip path as its
            // output. The HTML is then deleted, so only the zip stays in the directory.
            Compress c = new Compress(new String[]{infoFile.getPath()}, zipFile.getPath());
            c.zip();

            boolean isInfoFileDeleted = infoFile.delete();
            if (isInfoFileDeleted) {
                Log.d(TAG, "File deleted: " + infoFile.getPath());
            }

        }
        return zipFile;
    }


    /**
     * Writes one h2 title and one paragraph for each report field, in the key set's iteration
     * order. It returns null on any exception so the caller skips zipping.
     */
    private File saveLogsToFile(File bugDir, CrashReportData errorContent) {

        File logFile = new File(bugDir, "logs.html");
        if (logFile.exists()) {
            boolean deleted = logFile.delete();
            Log.d(TAG, "Log file deleted: " + deleted);
        }
        BufferedWriter buf = null;
        try {
            buf = new BufferedWriter(new FileWriter(logFile));
            buf.append("<!doctype html><html><head>" +
                    "    <meta charset=\"UTF-8\">" +
                    "    <style>" +
                    "        .groupTitle {" +
                    "            font-weight: bold;" +
                    "            font-size : 16px;" +
                    "        }" +
                    "        .groupBody {" +
                    "            font-size: 12px;" +
                    "        }" +
                    "    </style>" +
                    "</head><body><h1>Bug report:</h1>");
            Set<ReportField> keySet = errorContent.keySet();
            for (ReportField f : keySet) {
                buf.append("<h2 class='groupTitle'>");
                buf.append(f.toString());
                buf.append("</h2>");

                buf.append("<p class='groupBody'>");
                Element element = errorContent.get(f);
                if (element != null) {
                    // Multi-valued elements are flattened and joined with br tags, and embedded
                    // newlines become br as well. For example, a stack trace keeps its line breaks
                    // when shown in HTML.
                    buf.append(TextUtils.join("<br>", element.flatten()).replaceAll("\n", "<br>"));
                }
                buf.append("</p>");

                // Flushing after each field keeps the fields written so far on disk if a later
                // field throws.
                buf.flush();
            }

            buf.append("</body></html>");
            buf.flush();

        } catch (Exception e) {
            Log.e(TAG, "On get system log", e);
            // Nulling the file here, rather than returning from the catch, lets the finally block
            // close the writer first.
            logFile = null;
        } finally {
            if (buf != null) {
                try {
                    buf.close();
                } catch (IOException e) {
                    Log.e(TAG, "Can't close log writer", e);
                }
            }
        }
        return logFile;
    }
}
