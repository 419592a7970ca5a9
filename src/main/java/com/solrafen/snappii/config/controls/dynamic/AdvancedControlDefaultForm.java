/*
 * A form of an advanced list, built from a given form through UniversalForm and tagged with the
 * list's data source id and a submission type, so a submit knows where and how to save. The
 * no-argument constructor leaves the id 0 and the type null.
 */
package com.solrafen.snappii.config.controls.dynamic;

import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.utils.DataSourceEnums;

/**
 * The add or edit form of an advanced list built from its data source fields.
 */
@SuppressWarnings("serial")
public class AdvancedControlDefaultForm extends UniversalForm {
    private int dataSourceId;
    private DataSourceEnums.SubmissionType submissionType;

    public AdvancedControlDefaultForm() {
    }

    /**
     * Only the list's data source id is kept, as an int, so a later change to the list's source
     * doesn't reach this form.
     */
    public AdvancedControlDefaultForm(Control form, AdvancedControl list, DataSourceEnums.SubmissionType submissionType) {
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
