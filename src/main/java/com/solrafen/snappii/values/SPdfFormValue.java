/*
 * Keeps a PDF form's template in the inherited path, plus its field list and a datasource record;
 * serialization is the file value's, so only the path or the text is written.
 */
package com.solrafen.snappii.values;

import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.PDFForms.PdfField;

import java.util.ArrayList;
import java.util.List;

/**
 * A filled PDF form: the template path, its fields and the datasource record it edits.
 */
public class SPdfFormValue extends SFileValue {

    private ArrayList<PdfField> pdfFormFields = new ArrayList<>();

    private DatasourceItem dataSourceItem;

    public SPdfFormValue() {
        super();
    }

    public SPdfFormValue(String controlId) {
        super(controlId);
    }

    protected void copyTo(SPdfFormValue other) {
        super.copyTo(other);
        // The clone gets a new list holding the same field objects and shares the same datasource
        // record, so a change to a field object shows in both values.
        other.pdfFormFields = new ArrayList<>(this.pdfFormFields);
        other.dataSourceItem = this.dataSourceItem;
    }

    @Override
    public SPdfFormValue clone(String newControlId) {
        SPdfFormValue cloned = new SPdfFormValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }

    public List<PdfField> getPdfFormFields() {
        // Returns the stored list, so additions made through it change this value.
        return pdfFormFields;
    }

    public DatasourceItem getDataSourceItem() {
        return dataSourceItem;
    }

    public void setDataSourceItem(DatasourceItem dataSourceItem) {
        this.dataSourceItem = dataSourceItem;
    }
}
