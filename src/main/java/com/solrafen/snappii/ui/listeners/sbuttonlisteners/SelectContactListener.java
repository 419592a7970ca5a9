/*
 * Launches the contacts picker on a tap. When a result for this control later arrives, it reads
 * the picked contact's display name and number and writes them into the matching views. It is both
 * the tap action and the result handler, so the same instance must be given to whatever receives
 * activity results. setViews must be called before a result arrives: with no views set, a result
 * is accepted but dropped.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.values.SValue;

import java.util.List;

/**
 * A select button without a data source: picks a phone contact and writes its name into the
 * first of the button's target controls and its number into the second.
 */
public class SelectContactListener implements Executor, WaitActivityResult {
    private static final String TAG = SelectContactListener.class.getSimpleName();

    private final Context context;
    private final String controlId;
    private final List<String> targets;
    private List<SView> views;

    public SelectContactListener(Context context, String controlId, List<String> targets) {
        this.context = context;
        this.controlId = controlId;
        this.targets = targets;
    }

    public void setViews(List<SView> views) {
        this.views = views;
    }

    @Override
    public void execute() {
        // Picking from the phone-data URI returns a URI to a phone entry, which is queried below
        // for both the name and the number columns.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            Toast.makeText(context, "No contacts app found on device", Toast.LENGTH_SHORT).show();
            return;
        }
        // The request code carries this control id so onActivityResult can recognise its own
        // result. The context must be an Activity.
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(new SBundle(controlId));
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean onActivityResult(SBundle bundle) {
        // A result for another control returns false and is left alone.
        if (!controlId.equals(bundle.getControlId())) {
            return false;
        }
        if (bundle.getResultCode() != Activity.RESULT_OK || bundle.getData() == null || views == null) {
            return true;
        }
        Uri uri = bundle.getData().getData();
        String[] columns = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, columns, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Column i goes to target i, so with two targets the name lands in the first and
                // the number in the second. Targets past the second are ignored, and a single
                // target gets only the name.
                for (int i = 0; i < targets.size() && i < columns.length; i++) {
                    fill(targets.get(i), cursor.getString(i));
                }
            }
        } catch (Exception e) {
            // A failed query is only logged; the result still counts as handled.
            Log.e(TAG, "reading the contact failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private void fill(String targetId, String text) {
        for (SView view : views) {
            // Only views already holding an SValue are filled; that value object is changed in
            // place and set back on the view.
            if (targetId.equals(view.getControlId()) && view.getValue() instanceof SValue) {
                SValue value = (SValue) view.getValue();
                value.setTextValue(text);
                // A null or empty string marks the value empty.
                value.setEmpty(text == null || text.isEmpty());
                view.setValue(value);
            }
        }
    }
}
