/*
 * Shows the chosen spreadsheet's name in a tappable text box. A tap while enabled opens the system
 * content picker for spreadsheet types and starts it with a request code from the
 * ActivityResultBus for this control. onActivityResult takes only a successful result for this
 * control. It copies the picked content into media storage, fills the value with the file's path
 * and name, updates the text and then tells the user input listener and the SViewListener. The
 * control id always comes from the FileUploadInput given at construction.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SDataUploadValue;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.InputStream;

/**
 * A file upload input (a spreadsheet whose rows go to a data source): a tap picks the file, which
 * is copied to the app's media folder and becomes the value.
 */
public class SDataUploadInputView extends TextView implements SView<SDataUploadValue>, SCanBeChanged, WaitActivityResult, View.OnClickListener {

    private static final String TAG = SDataUploadInputView.class.getSimpleName();
    /**
     * The picker is opened with the wildcard type, and these types, passed as EXTRA_MIME_TYPES,
     * narrow its choices to spreadsheets.
     */
    private static final String[] SPREADSHEET_TYPES = {"application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"};

    private final FileUploadInput control;
    private SViewListener sViewListener = SViewListener.DUMMY;
    private UserInputListener userInputListener;
    private SnappiiFrame frame;
    private SDataUploadValue value;
    private boolean viewEnabled = true;

    public SDataUploadInputView(Context context, FileUploadInput control) {
        super(context);
        this.control = control;
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.WHITE);
        // The title is a hint, so it shows only while no file name is set as text.
        setHint(control.getTitle());
        setOnClickListener(this);
    }

    public static SDataUploadInputView createView(Context context, FileUploadInput control) {
        SDataUploadInputView view = new SDataUploadInputView(context, control);
        view.setFrame(control.getFrame());
        return view;
    }

    @Override
    public void onClick(View v) {
        if (!viewEnabled) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, SPREADSHEET_TYPES);
        // With no activity able to handle the intent, starting it would throw
        // ActivityNotFoundException, so the user sees a toast instead.
        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
            Toast.makeText(getContext(), "No file pickers found on device", Toast.LENGTH_SHORT).show();
            return;
        }
        // The bundle holds this control's id, so the later result can be matched to this view.
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(new SBundle(getControlId()));
        ((Activity) getContext()).startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean onActivityResult(SBundle bundle) {
        // Returns false, leaving the result to other handlers, when it belongs to another control,
        // was not RESULT_OK or has no content URI.
        if (!getControlId().equals(bundle.getControlId()) || bundle.getResultCode() != Activity.RESULT_OK
                || bundle.getData() == null || bundle.getData().getData() == null) {
            return false;
        }
        Uri uri = bundle.getData().getData();
        // Uses the final name part of the URI's last path segment, or the control id when there is
        // none. The stored file gets the control id as prefix: id upload1 and name rows.xlsx give
        // upload1_rows.xlsx.
        String name = uri.getLastPathSegment() == null ? getControlId() : new File(uri.getLastPathSegment()).getName();
        File file = InternalStorageProvider.getInstance().getAppStorage().media().newFile(getControlId() + "_" + name);
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            FileUtils.copyInputStreamToFile(in, file);
        } catch (Exception e) {
            Log.e(TAG, "File not copied", e);
            Toast.makeText(getContext(), Utils.getLocalString("error", "Error"), Toast.LENGTH_LONG).show();
            return true;
        }
        // The value is created on the first successful pick and reused after that.
        if (value == null) {
            value = new SDataUploadValue(getControlId());
        }
        value.setPath(file.getAbsolutePath());
        value.setTextValue(name);
        value.setEmpty(false);
        // Marks the value as the user's own choice, neither empty nor default.
        value.setDefault(false);
        setText(name);
        // The user input listener hears first, then the SViewListener if it wants value changes.
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
        return true;
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        userInputListener = listener;
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public SDataUploadValue getValue() {
        return value;
    }

    @Override
    public void setValue(SDataUploadValue value) {
        this.value = value;
        // A null or empty value clears the text, which brings the hint back.
        setText(value == null || value.isEmpty() ? "" : value.getTextValue());
    }

    @Override
    public String getControlId() {
        return control.getControlId();
    }

    @Override
    public void setControlId(String controlId) {
        // The id is the control's.
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        sViewListener = listener != null ? listener : SViewListener.DUMMY;
    }

    @Override
    public boolean isViewEnabled() {
        return viewEnabled;
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        viewEnabled = enabled;
        // Half alpha marks the disabled state; the value counts as enabled only while the view is
        // both enabled and visible.
        setAlpha(enabled ? 1f : 0.5f);
        if (value != null) {
            value.setEnabled(enabled && isVisible());
        }
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
        if (value != null) {
            value.setEnabled(visible && viewEnabled);
        }
    }
}
