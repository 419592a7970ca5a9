/*
 * Video picker field that shows a thumbnail of the chosen clip and stores it as an SVideoValue. A
 * click is forwarded to the button listener, and the resulting activity result, matched by control
 * id, is copied into app media storage as the control's mp4 file. A JPEG thumbnail is made from
 * that copy before setValue shows it and notifies the listeners.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.values.SVideoValue;
import com.the_mobile_app_shop.load_one_app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class SVideoInputView extends ImageIconInputView<SVideoValue> implements SView<SVideoValue>, WaitActivityResult {

    private static final String TAG = SVideoInputView.class.getSimpleName();

    private SVideoValue value;
    VideoInput videoInput;

    public SVideoInputView(Context context) {
        super(context);
        init();
    }

    public static SVideoInputView createView(Context context, VideoInput videoInput) {
        SVideoInputView imageInputView = new SVideoInputView(context);
        imageInputView.setScaleType(videoInput.getImageScaleType());
        imageInputView.setControlId(videoInput.getControlId());
        imageInputView.setFrame(videoInput.getFrame());
        imageInputView.videoInput = videoInput;
        imageInputView.setRequired(videoInput.isRequired());
        return imageInputView;
    }

    private void init() {
        setIconResourceId(R.drawable.video_input_icon);
    }

    @Override
    public SVideoValue getValue() {
        // Returns null before any setValue; otherwise each call returns a fresh
        // clone(getControlId()) result.
        return (value != null) ? value.clone(getControlId()) : null;
    }

    /**
     * An empty value hides the image and shows the camera icon; otherwise the thumbnail path from
     * the argument is shown. The listener is told only when it wants updates.
     */
    @Override
    public void setValue(SVideoValue value) {
        this.value = value.clone(getControlId());
        if (this.value.isEmpty()) {
            hideImage();
            setIconResourceId(R.drawable.ic_videocam_black_72dp);
        } else {
            showImage(value.getThumbnail());
        }
        super.setValue(this.value);
        if (getSViewListener().wantReceive()) {
            getSViewListener().onValueChanged(this);
        }
    }

    @Override
    @SneakyThrows
    public boolean onActivityResult(SBundle bundle) {
        // Bundles for other controls, and results other than RESULT_OK, are ignored and leave the
        // value unchanged.
        if (getControlId().equals(bundle.getControlId())) {
            if (bundle.getResultCode() == Activity.RESULT_OK) {
                Intent data = bundle.getData();
                Uri returnUri = data.getData();
                // The target name is fixed per control as controlId plus ".mp4", for example
                // "video1.mp4".
                File file = InternalStorageProvider.getInstance().getAppStorage().media().newFile(getControlId() + ".mp4");
                ContentResolver contentResolver = getContext().getContentResolver();
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = contentResolver.openInputStream(returnUri);
                    out = new FileOutputStream(file);
                    IoUtils.copyStream(in, out, null);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    // No value for a clip that could not be copied
                    return false;
                } finally {
                    IOUtils.closeQuietly(in);
                    IOUtils.closeQuietly(out);
                }

                SVideoValue value = new SVideoValue(getControlId());
                value.setEmpty(false);
                value.setPath(Uri.fromFile(file).getPath());

                hideImage();
                // The thumbnail is taken from the local copy; when no bitmap can be made, the
                // value keeps no thumbnail but is still set.
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(value.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
                if (bitmap != null) {
                    FileOutputStream outputStream = null;
                    try {
                        // Adds the current time in milliseconds to the base name, so "video1"
                        // becomes something like "video1" followed by the time and ".jpg", giving
                        // each pick its own thumbnail name.
                        String name = FilenameUtils.getBaseName(value.getPath()) + Long.toString(System.currentTimeMillis());
                        File thumbnailFile = InternalStorageProvider.getInstance().getAppStorage().thumbnails().newFile(name + ".jpg");
                        outputStream = new FileOutputStream(thumbnailFile);
                        // JPEG quality 80; if writing fails the error is logged and the value is
                        // set without a thumbnail.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                        value.setThumbnail(thumbnailFile.getAbsolutePath());
                    } catch (IOException e) {
                        Log.e(TAG, "on creating thumbnail", e);
                    } finally {
                        IOUtils.closeQuietly(outputStream);
                    }
                }

                setValue(value);
                notifyUserInputListener();
            }
        }
        // False is returned on every path, including a handled result.
        return false;
    }

    @Override
    protected void onClickInternal(View v) {
        if (sButtonClickListener != null) {
            sButtonClickListener.onSButtonClick(this);
        }
    }

    /**
     * Sets a new empty value for this control, which brings back the camera icon and notifies the
     * listener.
     */
    public void clear(){
        SVideoValue SVideoValue = new SVideoValue(getControlId());
        SVideoValue.setEmpty(true);
        setValue(SVideoValue);
    }
}
