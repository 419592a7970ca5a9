/*
 * Collects the file values that are not empty and still have a local path. It then uploads them
 * one at a time through uploadIfNeeded, with a content type chosen by the value's class, and
 * replaces each path with the returned URL. After each file the listener gets the number done and
 * the total. The first failed upload stops the loop; files already uploaded keep their remote
 * URLs, so a later run skips them through the "http" check.
 */
package com.solrafen.snappii.submit.tasks;

import android.util.Log;

import com.solrafen.snappii.config.ContentType;
import com.solrafen.snappii.interfaces.UploadProgressListener;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.values.SAudioValue;
import com.solrafen.snappii.values.SFileValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SVideoValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Uploads the form's local files (images, audio, video, drawings) and puts their remote URLs in
 * place of the local paths, telling the listener how far it got.
 */
class PrepareUploadFilesTask extends FormPrepareTask {
    private static final String TAG = PrepareUploadFilesTask.class.getSimpleName();

    public PrepareUploadFilesTask(SFormValue formValue, UploadProgressListener progressListener) {
        super(formValue, progressListener);
    }

    @Override
    public void run() {
        // Collected first so the total passed to the listener is known before any upload starts.
        List<SFileValue> files = new ArrayList<>();
        for (SValue value : getFormValue().getValues()) {
            if (value instanceof SFileValue && !value.isEmpty() && ((SFileValue) value).getPath() != null
                    && !((SFileValue) value).getPath().startsWith("http")) {
                files.add((SFileValue) value);
            }
        }
        ActionResult result = new ActionResult();
        try {
            for (int i = 0; i < files.size(); i++) {
                SFileValue file = files.get(i);
                file.setPath(uploadIfNeeded(file.getPath(), file.getControlId(), contentTypeOf(file)));
                if (getProgressListener() != null) {
                    // For three files the listener hears 1/3, 2/3 and 3/3; with no files it is
                    // never called, and the task still succeeds.
                    getProgressListener().uploadProgressChanged(i + 1, files.size());
                }
            }
            result.setSuccess(true);
        } catch (Exception e) {
            // The failure message becomes the result text, and success stays false.
            Log.e(TAG, "upload failed", e);
            result.setResult(e.getMessage());
        }
        setSuccessfullyFinished(result.isSuccess());
        setActionResult(result);
    }

    private static ContentType contentTypeOf(SFileValue value) {
        // Classes are tested in this order; any other file value is uploaded as a plain file.
        if (value instanceof SImageValue) {
            return ContentType.IMAGE;
        } else if (value instanceof SAudioValue) {
            return ContentType.AUDIO;
        } else if (value instanceof SVideoValue) {
            return ContentType.VIDEO;
        }
        return ContentType.FILE;
    }
}
