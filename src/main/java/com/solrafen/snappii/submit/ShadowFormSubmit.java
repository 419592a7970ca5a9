/*
 * Runs the shared two-phase submission without any UI; both hooks are empty, so it keeps the base
 * defaults of no upload listener and no pending queries.
 */
package com.solrafen.snappii.submit;

import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;

public class ShadowFormSubmit extends AbstractFormSubmit {

    public ShadowFormSubmit(UniversalForm formControl) {
        super(formControl);
    }

    @Override
    public void updateProgress(FormSubmitTaskRecord submitTaskRecord){

    }

    @Override
    public void preProcessSubmit(FormSubmitTaskRecord submitTaskRecord) {
        // nothing
    }

}
