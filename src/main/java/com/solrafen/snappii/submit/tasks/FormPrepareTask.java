package com.solrafen.snappii.submit.tasks;

import com.solrafen.snappii.config.ContentType;
import com.solrafen.snappii.interfaces.UploadProgressListener;
import com.solrafen.snappii.network.amazon.AwsWrapper;
import com.solrafen.snappii.values.SFormValue;

import java.io.File;
import java.util.UUID;

/**
 * A step that readies the form's values before the actions run, such as uploading local files.
 */
public abstract class FormPrepareTask extends FormSubmitTask {
    private final UploadProgressListener progressListener;

    public FormPrepareTask(SFormValue formValue, UploadProgressListener progressListener) {
        super(null, formValue);
        this.progressListener = progressListener;
    }

    protected UploadProgressListener getProgressListener() {
        return progressListener;
    }

    /**
     * Uploads a local file and returns its remote URL; a path that is already a URL stays.
     */
    protected String uploadIfNeeded(String localPath, String controlId, ContentType contentType) throws Exception {
        if (localPath == null || localPath.startsWith("http")) {
            return localPath;
        }
        File file = new File(localPath.startsWith("file://") ? localPath.substring("file://".length()) : localPath);
        String key = controlId + "/" + UUID.randomUUID() + "_" + file.getName();
        return AwsWrapper.getInstance().uploadFile(file, key, contentType.getMimeType());
    }
}
