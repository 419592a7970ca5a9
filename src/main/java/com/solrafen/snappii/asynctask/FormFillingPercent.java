package com.solrafen.snappii.asynctask;

import android.os.AsyncTask;
import android.widget.TextView;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;

/**
 * Works out how much of a form is filled in (the share of its shown inputs that hold a value)
 * and shows it as "NN%".
 */
public class FormFillingPercent extends AsyncTask<String, Void, Integer> {
    private final List<Control> controls;
    private final SFormValue formValue;
    private final TextView view;
    private int percent;

    public FormFillingPercent(List<Control> controls, SFormValue formValue, TextView view) {
        this.controls = controls;
        this.formValue = formValue;
        this.view = view;
    }

    /** Counts on the main thread, where the form changes its values: a read from another could meet them mid-change. */
    @Override
    protected void onPreExecute() {
        int inputs = 0;
        int filled = 0;
        for (Control control : controls) {
            if (!(control instanceof FormInput)) {
                continue;
            }
            SValue value = formValue.getValueByControlId(control.getControlId());
            if (value != null && !value.isVisible()) {
                continue;
            }
            inputs++;
            if (value != null && !value.isEmpty()) {
                filled++;
            }
        }
        percent = inputs == 0 ? 100 : filled * 100 / inputs;
    }

    @Override
    protected Integer doInBackground(String... params) {
        return percent;
    }

    @Override
    protected void onPostExecute(Integer percent) {
        if (view != null) {
            view.setText(percent + "%");
        }
    }
}
