/*
 * Reacts to incoming shared reports by deciding, per report, whether to save it in the background,
 * based on the form's report-sharing mode. ALWAYS and SAVE modes save every report, and
 * BY_INPUT_CHOICE saves only when the form data marks a chosen boolean control as checked. Each
 * report that qualifies gets its own download task carrying only the SAVE action. Nothing happens
 * when no form definition was given.
 */
package com.solrafen.snappii.ui.listeners;

import android.content.Context;

import com.solrafen.snappii.asynctask.SharedReportDownloadTask;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.values.SBooleanValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SilentReportListener implements SharedReportListener {
    /**
     * Filled-in form values; read only in BY_INPUT_CHOICE mode to look up the chosen control's
     * value.
     */
    private final SFormValue data;
    private final UniversalForm universalForm;
    private Context context;

    public SilentReportListener(SFormValue data, UniversalForm universalForm, Context context) {
        this.data = data;
        this.universalForm = universalForm;
        this.context = context;
    }

    @Override
    public void shareReportReceived(List<SharedReport> reports) {
        if (universalForm != null) {
            for (SharedReport report: reports) {
                // Reset for each report; any sharing mode not handled by the switch leaves it
                // false, so the report is skipped.
                boolean needSave = false;

                switch (universalForm.getFormReportSharingMode()) {
                    case ALWAYS:
                    case SAVE:
                        needSave = true;
                        break;
                    // Saves only when the chosen control is a BooleanInput that is ticked (it then
                    // sends its "yes" value); any other control type or value leaves the report
                    // unsaved.
                    case BY_INPUT_CHOICE:
                        String booleanInputId = universalForm.getBooleanInputForChoiceId();
                        Control booleanControl = universalForm.getControlByControlId(booleanInputId);
                        if (booleanControl instanceof BooleanInput) {
                            SValue value = data.getValueByControlId(booleanInputId);
                            if (value instanceof SBooleanValue && ((SBooleanValue) value).isChecked()) {
                                needSave = true;
                            }

                        }

                        break;
                }

                if (needSave) {
                    Set<SharedReport.Action> actions = new HashSet<>();
                    actions.add(SharedReport.Action.SAVE);
                    // A new action set and a new task are made for each report, so reports are
                    // fetched one by one rather than in a single batch.
                    new SharedReportDownloadTask(context, report, actions, false).execute();
                }

            }
        }

    }
}
