/*
 * Table row for one form draft, mapped by ORMLite. The draft is keyed by form id and the primary
 * key of the record it edits, where null means a new record. The whole SFormValue is stored as a
 * serialized column.
 */
package com.solrafen.snappii.database.orm;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.solrafen.snappii.values.SFormValue;

/**
 * A form draft, one per form and datasource record.
 */
@DatabaseTable(tableName = "SavedFormValues")
public class SaveFormValueRecord {

    /**
     * Generated by the database on create; SaveFormValueHelper.save copies it over to update an
     * existing draft.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    /**
     * Indexed because drafts are searched by form id.
     */
    @DatabaseField(columnName = "formId", index = true)
    private String formId;

    @DatabaseField(columnName = "dataSourceItemPrimaryKey")
    private String dataSourceItemPrimaryKey;

    /**
     * Stored with Java serialization, so SFormValue and everything it holds must be Serializable.
     */
    @DatabaseField(columnName = "formValue", dataType = DataType.SERIALIZABLE)
    private SFormValue formValue;

    public Integer getId() {
        return id;
    }

    /**
     * Package-private, so only code in this package, such as SaveFormValueHelper, can set the id.
     */
    void setId(Integer id) {
        this.id = id;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getDataSourceItemPrimaryKey() {
        return dataSourceItemPrimaryKey;
    }

    public void setDataSourceItemPrimaryKey(String dataSourceItemPrimaryKey) {
        this.dataSourceItemPrimaryKey = dataSourceItemPrimaryKey;
    }

    public SFormValue getFormValue() {
        return formValue;
    }

    public void setFormValue(SFormValue formValue) {
        this.formValue = formValue;
    }
}
