/*
 * Opens a PDF for a PDF button. A cached copy resolved from the URL is opened directly; otherwise
 * the file is downloaded when online, or an error dialog is shown when offline. The static open
 * method starts an external viewer for any local file.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.snappii.asynctask.PDFDownloadTask;
import com.solrafen.snappii.pdfviewer.PdfViewerIntent;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.view.SPDFButtonView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.Utils;

import java.io.File;

public class PDFRunListener implements Executor {

    private static final String TAG = PDFRunListener.class.getName();

    private String url;
    private Context context;
    private SView view;

    public PDFRunListener(Context context, String url, SView view) {
        this.url = url;
        this.context = context;
        this.view = view;
    }

    @Override
    public void execute() {
        // The cached file is resolved from the URL and the pdf extension; if it already exists, it
        // is opened without downloading.
        File resultFile = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(url, "pdf");
        ((SPDFButtonView) view).getValue().setPdfUrl(url);
        if (resultFile.exists()) {
            open(context, resultFile);
        } else {
            if (Utils.isConnected()) {
                // After the download, the parent's post-execute handling runs first through super,
                // then the button view is refreshed.
                PDFDownloadTask pdfDownloader = new PDFDownloadTask(context, url, true, true){
                    @Override
                    protected void onPostExecute(File file) {
                        super.onPostExecute(file);
                        if (view instanceof SPDFButtonView) {
                            ((SPDFButtonView) view).refresh();
                        }
                    }
                };
                pdfDownloader.execute();
            } else {
                // When offline with no cached copy, an error dialog is shown whose OK button just
                // cancels it.
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle(Utils.getLocalString("alertErrorTitle", "Error"));
                alertDialog.setMessage(Utils.getLocalString("pdfLoadingErrorMessage", "Can't download PDF."));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alertDialog.show();
            }
        }
    }

    /** Opens the local PDF in the device's PDF viewer (a saved report too). */
    public static void open(Context context, File file) {
        // The viewer intent is given the file's absolute path and the app's file provider
        // authority.
        Intent intent = PdfViewerIntent.create(context, file.getAbsolutePath(), "com.the_mobile_app_shop.load_one_app.fileprovider");
        // resolveActivity checks that some app can handle the intent before starting it, so a
        // device without a PDF viewer gets a logged error and a toast instead.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            String errorMessage = "No PDF viewers found on device";
            Log.e(TAG, errorMessage);
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
        }
    }
}
