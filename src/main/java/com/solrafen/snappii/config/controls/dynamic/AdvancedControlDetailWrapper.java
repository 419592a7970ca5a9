/*
 * A form showing one advanced list record, built from a given form through UniversalForm and
 * tagged with the list's data source id and a submission type.
 */
package com.solrafen.snappii.config.controls.dynamic;

import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.utils.DataSourceEnums;

/**
 * The detail view of one record of an advanced list (detailViewControls), shown as a form.
 */
@SuppressWarnings("serial")
public class AdvancedControlDetailWrapper extends UniversalForm {
    /**
     * Zero when the no-argument constructor is used; the other constructor reads it from the list
     * once.
     */
    private int dataSourceId;
    private DataSourceEnums.SubmissionType submissionType;

    public AdvancedControlDetailWrapper() {
    }

    public AdvancedControlDetailWrapper(Control form, AdvancedControl list, DataSourceEnums.SubmissionType submissionType) {
        super(form);
        this.dataSourceId = list.getDataSourceId();
        this.submissionType = submissionType;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public DataSourceEnums.SubmissionType getSubmissionType() {
        return submissionType;
    }
}
