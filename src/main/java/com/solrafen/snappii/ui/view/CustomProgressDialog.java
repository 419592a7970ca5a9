/*
 * A non-cancelable dialog fragment that shows a label and either a spinning bar or a 0–100
 * progress bar. Setters always store their value, but they only touch the views once
 * onCreateDialog has inflated the layout and set isCreated. onCreateDialog then replays every
 * stored value, so the setters work both before and after the dialog is shown. The static show
 * builds, configures and shows one, using the class's simple name as the fragment tag.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.the_mobile_app_shop.load_one_app.R;

public class CustomProgressDialog extends DialogFragment {

    private TextView labelView;
    private ProgressBar nonintermediateprogressBar;
    private ProgressBar intermediateprogressBar;

    private String label;
    private boolean isIntermediate;
    private int progressPercentage;
    /**
     * Guards every view access, because the views are null until onCreateDialog has run.
     */
    private boolean isCreated = false;

    public CustomProgressDialog() {
        super();
    }

    public static CustomProgressDialog show(final Activity activity, final String label,
                                            boolean isIntermediate) {
        CustomProgressDialog dialog = new CustomProgressDialog();
        dialog.setLabel(label);
        dialog.setIntermediate(isIntermediate);
        dialog.setCancelable(false);
        // The dialog is created asynchronously, so the setters called earlier only stored values
        // that onCreateDialog applies later.
        dialog.show(activity.getFragmentManager(), dialog.getClass().getSimpleName());
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View progressDialog = LayoutInflater.from(getActivity()).inflate(R.layout.custom_progress_dialog, null);

        labelView = (TextView) progressDialog.findViewById(R.id.label);
        nonintermediateprogressBar = (ProgressBar) progressDialog.findViewById(R.id.nonintermediate_progress_bar);
        // With a maximum of 100 the percentage maps straight onto the bar. For example, 40 fills
        // it 40 percent.
        nonintermediateprogressBar.setMax(100);
        intermediateprogressBar = (ProgressBar) progressDialog.findViewById(R.id.intermediate_progress_bar);
        isCreated = true;
        // Replays values set before the views existed. This has to come after isCreated is set, or
        // the setters would skip the views.
        setLabel(label);
        setIntermediate(isIntermediate);
        setProgressPercentage(progressPercentage);

        // Cancellation is turned off on the built dialog as well as on the fragment.
        return new AlertDialog.Builder(getActivity()).setView(progressDialog).setCancelable(false).create();
    }

    public void setIntermediate(boolean isIntermediate) {
        this.isIntermediate = isIntermediate;
        if (isCreated) {
            // Both bars share the layout. INVISIBLE keeps the hidden one's space, so switching
            // modes does not shift the label.
            if (isIntermediate) {
                intermediateprogressBar.setVisibility(View.VISIBLE);
                nonintermediateprogressBar.setVisibility(View.INVISIBLE);
            } else {
                intermediateprogressBar.setVisibility(View.INVISIBLE);
                nonintermediateprogressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setLabel(String label) {
        this.label = label;
        if (isCreated) {
            labelView.setText(label);
        }
    }

    /**
     * The value is not clamped here, and it only shows on the determinate bar.
     */
    public void setProgressPercentage(int percentage) {
        this.progressPercentage = percentage;
        if (isCreated) {
            nonintermediateprogressBar.setProgress(progressPercentage);
        }
    }


}
