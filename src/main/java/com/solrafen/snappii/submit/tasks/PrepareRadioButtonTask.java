package com.solrafen.snappii.submit.tasks;

import com.solrafen.snappii.interfaces.UploadProgressListener;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SRadioInputValue;
import com.solrafen.snappii.values.SValue;

/**
 * Gives each radio group's value the text of its checked input, so that the group is sent as
 * one value even when no view kept it up to date (a queued or headless submit).
 */
class PrepareRadioButtonTask extends FormPrepareTask {

    public PrepareRadioButtonTask(SFormValue formValue, UploadProgressListener progressListener) {
        super(formValue, progressListener);
    }

    @Override
    public void run() {
        for (SValue value : getFormValue().getValues()) {
            if (value instanceof SRadioInputValue && ((SRadioInputValue) value).isChecked()) {
                SValue group = getFormValue().getValueByControlId(((SRadioInputValue) value).getGroupId());
                if (group != null) {
                    group.setTextValue(value.getTextValue());
                    group.setEmpty(value.getTextValue() == null || value.getTextValue().isEmpty());
                }
            }
        }
        ActionResult result = new ActionResult();
        result.setSuccess(true);
        setSuccessfullyFinished(true);
        setActionResult(result);
    }
}
