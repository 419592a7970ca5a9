/*
 * Submits a form's values to a configured data source, either as one custom list operation or as
 * record writes that follow data source relationships. run picks the path from the action.
 * sendToDatasource with two arguments and sendMultipleToDatasource resolve the relationship to the
 * parent record and go through callSubmit, which writes a junction row for many-to-many and then
 * calls the six-argument sendToDatasource. That method builds the field map, fills missing parent
 * keys, updates or adds the record and then sends the form's table rows to child data sources
 * through sendToChildDatasource, which calls callSubmit again for each row. The methods share
 * config, the base task's form value and the in-memory items that each write replaces or refills.
 */
package com.solrafen.snappii.submit.tasks;

import android.util.Log;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AbstractTableInput;
import com.solrafen.snappii.config.controls.AddressInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.HasFieldId;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.dynamic.ListInputAddEditForm;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceCustomCommandResult;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.relationship.Relationship;
import com.solrafen.snappii.database.relationship.RelationshipUtils;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.commands.CustomListOperationCommand;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.STableSelectionValue;
import com.solrafen.snappii.values.SValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Runs one data source submission for a form action. The outcome is not returned; it is reported
 * through the base task's setSuccessfullyFinished and setActionResult.
 */
class SendToDatasourceTask extends FormSubmitTask {
    public static final String TAG = SendToDatasourceTask.class.getSimpleName();

    /**
     * Target data source used only when run has no action; the public constructor sets it to 0.
     */
    private int datasourceId;
    private Config config;
    /**
     * When true, run submits even with no connection. When false and offline, run does nothing and
     * leaves success and result unset.
     */
    private boolean pendingQueriesAllowed;

    /**
     * Set during construction, after the base constructor has run, and used only for custom
     * commands.
     */
    private NewSnappiiRequestor requestor = getRequestor();

    public SendToDatasourceTask(Config config, FormAction action, SFormValue formValue, boolean pendingQueriesAllowed) {
        this(config, formValue, action, 0, pendingQueriesAllowed);
    }

    private SendToDatasourceTask(Config config, SFormValue formValue, FormAction action, int datasourceId, boolean pendingQueriesAllowed) {
        super(action, formValue);
        this.config = config;
        this.pendingQueriesAllowed = pendingQueriesAllowed;
        this.datasourceId = datasourceId;
    }

    @Override
    public void run() {
        ActionResult datasourceSubmitResult;
        FormAction action = getAction();
        if (Utils.isConnected() || pendingQueriesAllowed) {
            if (action != null) {
                // Command mode is checked before multiple adding, so an action with both flags
                // sends a custom command.
                if (action.isUseCommandMode()) {
                    datasourceSubmitResult = sendCustomCommand(action, getFormValue());
                } else if (action.isMultipleAdding()) {
                    datasourceSubmitResult = sendMultipleToDatasource(action.getDataSourceId(), action);
                } else {
                    datasourceSubmitResult = sendToDatasource(action.getDataSourceId(), action);
                }
            } else {
                datasourceSubmitResult = sendToDatasource(datasourceId, null);
            }
            setSuccessfullyFinished(datasourceSubmitResult.isSuccess());
            setActionResult(datasourceSubmitResult);
        }
    }

    /**
     * Send custom list operation command built from the form values.
     *
     * @param form sform value object.
     * @return result of the command execution.
     */
    private ActionResult sendCustomCommand(FormAction formAction, SFormValue form) {
        ActionResult actionResult = new ActionResult();
        // Form inputs and record values travel separately: inputs become the command's input
        // clause and dsValues its set clause.
        Map<String, String> inputs = DataSourceUtils.getValuesForCustomCommand(config, form.getValues());
        HashMap<String, String> dsValues = new HashMap<String, String>();
        // Starts as success and is then overwritten by the command result; only a failed result or
        // an IOException turns it false.
        actionResult.setSuccess(true);
        DatasourceItem datasourceItem = form.getDatasourceItem();
        // Raw values come from the form's own item, or from its parent when the own item is empty,
        // as for a new child row under a loaded record. With neither, the set clause is an empty
        // JSON object.
        if (datasourceItem != null) {
            if (!datasourceItem.isEmpty()) {
                dsValues.putAll(datasourceItem.getRawValues());
            } else if (datasourceItem.getParentItem() != null && !datasourceItem.getParentItem().isEmpty()) {
                dsValues.putAll(datasourceItem.getParentItem().getRawValues());
            }
        }
        try {
            CustomListOperationCommand command = createCustomListOperationCommand(formAction.getCommand(),
                    formAction.getDataSourceId(), dsValues, inputs);
            DataSourceCustomCommandResult commandResult = requestor.executeCustomListOperation(command);
            DataSourceCustomCommandResult result = commandResult;
            actionResult.setSuccess(result.isSuccess());
            // Only ERROR_CUSTOM failures carry their message into the result; other failures leave
            // the result text unset.
            if (!actionResult.isSuccess() && result.getErrorCode() == DataSourceUtils.ERROR_CUSTOM) {
                actionResult.setResult(result.getErrorMessage());
            }
        } catch (IOException ex) {
            actionResult.setSuccess(false);
            Log.e(TAG, "on sendCustomCommand", ex);
        }
        return actionResult;
    }

    private ActionResult sendToDatasource(int dataSourceId, FormAction formAction) {
        ActionResult actionResult;
        SFormValue formValue = getFormValue();
        // Any exception in this block falls back to a plain submission with no related field.
        // Examples are a form without an item, or no common relationship, because callSubmit then
        // dereferences a null relation.
        try {
            DataSource dataSource = config.getDataSourceById(dataSourceId);
            DatasourceItem parentItem = formValue.getDatasourceItem().getParentItem();
            // The relationship is looked up against the parent item's data source when there is
            // one, else against the form item's own data source.
            Integer integer = parentItem != null ? parentItem.getDataSourceId() : formValue.getDatasourceItem().getDataSourceId();
            DataSource dataSourceParent = config.getDataSourceById(integer);
            Relationship relationship = RelationshipUtils.getCommonRelationship(dataSource, dataSourceParent);
            actionResult = callSubmit(relationship, dataSource, formValue, formAction);
        } catch (Exception e) {
            Log.e(TAG, "unable submit to child. Start submit without parent");
            actionResult = sendToDatasource(dataSourceId, formValue, null, null, null, formAction);
        }
        return actionResult;
    }

    private ActionResult sendMultipleToDatasource(int dataSourceId, FormAction action) {
        ActionResult actionResult = new ActionResult();
        SFormValue formValue;
        // Starts as failed, so a form with no table input rows returns failure.
        actionResult.setSuccess(false);
        formValue = getFormValue();
        try {
            // Only mode 1 forms are handled; any other mode throws here, is caught below and gives
            // a failed result.
            if (formValue.getMode() != 1) {
                throw new Exception();
            }
            List<SFormValue> valuesForAdd = new ArrayList<SFormValue>();
            Integer parentDataSourceId;
            DataSource dataSource = config.getDataSourceById(dataSourceId);
            Relationship relation = null;
            // Rows of every table input on the form are collected into one list, in form order.
            for (SValue tableInputValue : formValue.getValues()) {
                if (tableInputValue instanceof STableInputValue) {
                    valuesForAdd.addAll(((STableInputValue) tableInputValue).getRows());
                }
            }
            DatasourceItem parentItem = formValue.getDatasourceItem().getParentItem();
            if (parentItem != null) {
                parentDataSourceId = parentItem.getDataSourceId();
            } else {
                parentDataSourceId = formValue.getDatasourceItem().getDataSourceId();
            }
            // With no data source id on either item, relation stays null and each row is sent
            // without a parent link.
            if (parentDataSourceId != null) {
                DataSource dataSourceParent = config.getDataSourceById(parentDataSourceId);
                relation = RelationshipUtils.getCommonRelationship(dataSource, dataSourceParent);
            }

            // Each row is submitted on its own and actionResult is replaced each time, so the
            // returned result is the last row's.
            for (SFormValue chileFormValue : valuesForAdd) {
                // A row without an item gets an empty child of parentItem, so the later steps have
                // an item to read.
                if (chileFormValue.getDatasourceItem() == null) {
                    chileFormValue.setDatasourceItem(DatasourceItem.createEmptyChild(parentItem, dataSourceId));
                }
                if (relation != null) {
                    // Setting the parent here makes an item created by the add keep this parent.
                    // callSubmit still reads the parent key from the task's form, not from the
                    // row.
                    chileFormValue.getDatasourceItem().setParentItem(parentItem);
                    actionResult = callSubmit(relation, dataSource, chileFormValue, action);
                } else {
                    actionResult = sendToDatasource(dataSourceId, chileFormValue, null, null, null, action);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            actionResult.setSuccess(false);
        }
        return actionResult;
    }

    /**
     * Writes one record. relatedFieldId and relatedFieldValue carry the link to a parent record,
     * set by callSubmit; childIdFieldValues carries fields kept from a replaced child row.
     */
    private ActionResult sendToDatasource(int dataSourceId, SFormValue form, String relatedFieldId, String relatedFieldValue, Map<String, String> childIdFieldValues, FormAction formAction) {
        Log.d(TAG, "Submit to datasource:" + form.toString());
        DataSourceEnums.SubmissionType submissionType = null;
        ActionResult actionResult = new ActionResult();
        if (formAction != null) {
            submissionType = formAction.getSubmissionType();
        }

        // This item decides update versus add below; for a PDF form it is replaced by the PDF
        // value's item.
        DatasourceItem datasourceItem = form.getDatasourceItem();
        DatasourceItem parentItem = null;
        if (datasourceItem != null) {
            parentItem = datasourceItem.getParentItem();
        }

        DataSource dataSource = config.getDataSourceById(dataSourceId);
        Collection<SValue> formValues = new LinkedList<SValue>();
        formValues.addAll(form.getValues());

        Map<String, String> valuesForDataSource;
        // How the field map is built depends on the form's control: table selection, PDF form,
        // add/edit form of an address list input, or the generic path.
        Control formControl = config.getControlById(form.getControlId());
        if (formControl instanceof TableSelectionControl) {
            TableSelectionControl tableSelection = (TableSelectionControl) formControl;
            valuesForDataSource = DataSourceUtils.getDatasourceValuesFromTableSelection(tableSelection, formValues);
        } else if (PdfFormControl.isPdfFormControl(formControl)) {
            PdfFormControl pdfFormControl = PdfFormControl.getPdfControl(formControl);
            valuesForDataSource = DataSourceUtils.getDatasourceValuesFromPdfForm(config, pdfFormControl, (SPdfFormValue) form.getValueByControlId(pdfFormControl.getControlId(), true));
            datasourceItem = ((SPdfFormValue) form.getValueByControlId(pdfFormControl.getControlId())).getDataSourceItem();
        } else if (formControl instanceof ListInputAddEditForm && ((ListInputAddEditForm) formControl).getListInputControl() instanceof AddressInput) {
            valuesForDataSource = DataSourceUtils.getDatasourceValuesWithUserId(config, dataSourceId, formValues);
        } else {
            valuesForDataSource = DataSourceUtils.getDatasourceValues(config, dataSourceId, formValues);
        }
        // Kept child fields go in first and the relation value after them, so the link to the
        // parent overrides an older value of the same field.
        if (childIdFieldValues != null) {
            valuesForDataSource.putAll(childIdFieldValues);
        }
        if (dataSource != null && relatedFieldId != null && relatedFieldValue != null) {
            valuesForDataSource.put(relatedFieldId, relatedFieldValue);
        }
        // For each relationship where this data source is the parent, the field its children point
        // to must hold a value. When it is blank, it is resolved from the form, the item,
        // childIdFieldValues or, last, the guid.
        List<Relationship> childRelationships = RelationshipUtils.getChildRelationships(dataSource);
        // One guid per call. If two child relationships share a blank parent id field "key", the
        // first fills it with this guid and the second finds it already set.
        String guid = Utils.guid();
        for (Relationship relationship : childRelationships) {
            String parentIdField = relationship.getParentIdField();
            int childDataSourceId = relationship.getChildDataSourceId();
            DataSource relatedDatasource = config.getDataSourceById(childDataSourceId);
            if (relatedDatasource != null) {
                String cs = valuesForDataSource.get(parentIdField);
                if (StringUtils.isBlank(cs)) {
                    String s = getFieldValueForChildDatasourceRelation(childDataSourceId, parentIdField, form, guid, childIdFieldValues);
                    valuesForDataSource.put(parentIdField, s);
                }
            } else {
                // A child data source missing from config is only logged; its parent id field is
                // left as it is.
                Log.e("Warning", "Related datasource isn't exists: DS=" + dataSourceId + " Related DS=" + childDataSourceId);
            }

        }

        try {
            DataSourceAddResult result;
            // Update only when the item holds a saved record of this same data source with a
            // primary key, and the action asks for no other submission type. For example, an item
            // from data source 5 submitted to data source 7 goes to add.
            if (datasourceItem != null && !datasourceItem.isEmpty()
                    && datasourceItem.getDataSourceId() == dataSourceId
                    && StringUtils.isNotBlank(datasourceItem.getPrimaryKey())
                    && (submissionType == null || submissionType == DataSourceEnums.SubmissionType.UPDATE)) {
                result = DataSourceManager.getInstance().update(datasourceItem.getDataSourceId(),
                        datasourceItem.getPrimaryKey(), valuesForDataSource);
                if (result.isSuccess()) {
                    // On success, the in-memory item is refilled with the written values so it
                    // matches the store.
                    for (Map.Entry<String, String> value : valuesForDataSource.entrySet()) {
                        DataSourceUtils.fillDataSourceItem(dataSource, datasourceItem, value.getKey(), value.getValue());
                    }
                }
            } else {
                // Cleared before the add, so a failed add leaves the form with no item rather than
                // a stale one.
                form.setDatasourceItem(null);
                DataSourceManager dataSourceManager = DataSourceManager.getInstance();
                result = dataSourceManager.add(dataSource.getId(), valuesForDataSource);
                if (result.isSuccess()) {
                    DatasourceItem addedItem = new DatasourceItem();
                    Set<Map.Entry<String, String>> entries = valuesForDataSource.entrySet();

                    for (Map.Entry<String, String> entry : entries) {
                        DataSourceUtils.fillDataSourceItem(dataSource, addedItem, entry.getKey(), entry.getValue());
                    }
                    addedItem.setDataSourceId(dataSource.getId());
                    // The new item keeps the parent of the previous item, captured before that
                    // item was cleared.
                    addedItem.setParentItem(parentItem);
                    form.setDatasourceItem(addedItem);
                }
            }
            Log.d(TAG, result.toString());
            // Children are sent only after the parent write succeeds and unless the action turns
            // it off. valuesForDataSource then holds the parent key values the children link to.
            if (result.isSuccess() && (formAction == null || formAction.shouldSubmitToChildDataSources())) {
                // Rows are grouped by their target child data source, keeping row order within
                // each source.
                Multimap<Integer, SFormValue> tableSelectionValues = ArrayListMultimap.create();
                Multimap<Integer, SFormValue> tableInputValues = ArrayListMultimap.create();

                for (SValue parentFormItemValue : formValues) {
                    if (parentFormItemValue instanceof STableSelectionValue) {
                        // The casts assume each control's type matches its value's type. A
                        // mismatch throws and is caught below as a failure.
                        TableSelectionControl control = (TableSelectionControl) config.getControlById(parentFormItemValue.getControlId());
                        int childDsId = control.getSubmitDataSourceId();
                        STableSelectionValue tableInputValue = (STableSelectionValue) parentFormItemValue;
                        for (SFormValue childForm : tableInputValue.getRows()) {
                            tableSelectionValues.put(childDsId, childForm);
                        }
                    } else if (parentFormItemValue instanceof STableInputValue) {
                        AbstractTableInput tableInput = (AbstractTableInput) config.getControlById(parentFormItemValue.getControlId());
                        STableInputValue tableInputValue = (STableInputValue) parentFormItemValue;
                        int childDsId = tableInput.getDataSourceId();
                        for (SFormValue childForm : tableInputValue.getRows()) {
                            tableInputValues.put(childDsId, childForm);
                        }
                    }
                }
                // Table input rows go first and replace existing children; table selection rows
                // are only added.
                for (Integer childDsId : tableInputValues.keySet()) {
                    sendToChildDatasource(dataSource.getId(), valuesForDataSource, childDsId,
                            tableInputValues.get(childDsId), true, form.getMode());
                }
                for (Integer childDsId : tableSelectionValues.keySet()) {
                    sendToChildDatasource(dataSource.getId(), valuesForDataSource, childDsId,
                            tableSelectionValues.get(childDsId), false, form.getMode());
                }

            } else {
                Log.e(TAG, "Can`t add record to datasource: " + dataSourceId + " " + valuesForDataSource.toString());
            }
            actionResult.setSuccess(result.isSuccess());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            actionResult.setSuccess(false);
            actionResult.setResult(e.getMessage());
        }
        return actionResult;
    }

    /**
     * Sends one table's rows to a child data source, linked through the common relationship of the
     * two sources. With no such relationship, nothing is sent and no error is raised.
     */
    private void sendToChildDatasource(int parentDsId, Map<String, String> parentValues,
                                       int childDsId, Collection<SFormValue> childValues, boolean clearChildrenBeforeSubmit, int mode) throws Exception {
        DataSource childDataSource = config.getDataSourceById(childDsId);
        DataSource parentDataSource = config.getDataSourceById(parentDsId);
        Relationship relation = RelationshipUtils.getCommonRelationship(childDataSource, parentDataSource);
        if (relation != null) {
            String parentIdField = relation.getParentIdField();
            // The value children link to is the parent's own value for the parent id field, as
            // just written by the caller.
            String parentIdFieldValue = parentValues.get(parentIdField);
            // Removal runs before the loop because the many-to-many removal reads each row's
            // loaded item, which the loop then replaces.
            if (clearChildrenBeforeSubmit) {
                removeChildren(relation, parentIdFieldValue, childValues);
            }
            for (SFormValue childValue : childValues) {
                Map<String, String> childIdFieldValues = null;
                if (clearChildrenBeforeSubmit) {
                    // Only mode 2 keeps old field values, and they must be read here, before the
                    // row's item is replaced below.
                    if (2 == mode) {
                        childIdFieldValues = getOldChildValues(childValue.getDatasourceItem(), childValue.getValues());
                    }
                }
                // The loaded item is discarded and each row gets a fresh empty item before it is
                // written.
                childValue.setDatasourceItem(DatasourceItem.createEmpty());
                if (!callSubmit(relation, childDataSource, childValue, parentIdFieldValue, childIdFieldValues, null).isSuccess()) {
                    // The parent's submit then fails too, so a child row that was not stored is not
                    // reported as sent.
                    throw new Exception("Can`t add record to child datasource: " + childDsId);
                }
            }
        }
    }

    /**
     * Returns the loaded record's values for fields the data source defines, that are not hidden
     * and that the form does not supply. For example, raw {name, notes, tag} with tag hidden and
     * the form giving name yields {notes}. Returns null for a missing or empty item.
     */
    private Map<String, String> getOldChildValues(DatasourceItem datasourceItem, List<SValue> childSValues) {
        Map<String, String> childIdFieldValues;
        if (datasourceItem != null && !datasourceItem.isEmpty()) {
            childIdFieldValues = new HashMap<String, String>();
            Map<String, String> stringMap = DataSourceUtils.getDatasourceValues(config, datasourceItem.getDataSourceId(), childSValues);
            DataSource dataSource = config.getDataSourceById(datasourceItem.getDataSourceId());
            for (Map.Entry<String, String> stringEntry : datasourceItem.getRawValues().entrySet()) {
                String key = stringEntry.getKey();
                DataField field = dataSource.getFieldById(key);
                if (field != null
                        && !field.isHidden()
                        && !stringMap.containsKey(key)) {
                    childIdFieldValues.put(key, stringEntry.getValue());
                }
            }
        } else {
            childIdFieldValues = null;
        }
        return childIdFieldValues;
    }

    /**
     * One-to-one and one-to-many delete every child row whose child id field equals the parent
     * value. Many-to-many first deletes the parent's junction rows, then deletes the child records
     * by the key each row's item holds. Errors are logged and swallowed so submission goes on. A
     * row without an item is new and has no record to remove.
     */
    private void removeChildren(Relationship relation, String parentIdFieldValue,  Collection<SFormValue> childValues) {
        try{
            String childIdField = relation.getChildIdField();
            int childDataSourceId = relation.getChildDataSourceId();
            switch (relation.getType()) {
                case ONE_TO_ONE:
                case ONE_TO_MANY:
                    DataSourceManager.getInstance().removeAll(childDataSourceId, childIdField, parentIdFieldValue);
                    break;
                case MANY_TO_MANY:
                    int junctionTableId = relation.getJunctionTableId();
                    // "currentId" is the junction column that callSubmit fills with the parent
                    // value, so this drops every link of this parent.
                    DataSourceManager.getInstance().removeAll(junctionTableId, "currentId", parentIdFieldValue);
                    List<String> childIdFieldValues = new ArrayList<String>();
                    for (SFormValue formValue : childValues) {
                        if (formValue.getDatasourceItem() == null) {
                            continue;
                        }
                        String value = formValue.getDatasourceItem().getRawValues().get(childIdField);
                        childIdFieldValues.add(value);
                    }
                    // One query removes every child record whose child id field is in the
                    // collected list.
                    RemoveDataQuery removeDataQuery = RemoveDataQuery.createForValues(childDataSourceId, childIdField, childIdFieldValues);
                    DataSourceManager.getInstance().remove(removeDataQuery, null);
                    break;
            }
        }catch (Exception e){
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * The parent key comes from the parent item of the task's form, not from dataSourceData. A new
     * guid is drawn on every call as the fallback, so calls that find no parent value each get a
     * different key.
     */
    private ActionResult callSubmit(Relationship relation, DataSource dataSource, SFormValue dataSourceData, FormAction formAction) throws Exception {
        String parentIdFieldValue = getFieldValueForParentDatasourceRelation(relation.getParentIdField(), getFormValue(), Utils.guid());
        return callSubmit(relation, dataSource, dataSourceData, parentIdFieldValue, null, formAction);
    }

    /**
     * Returns a failed result when a many-to-many junction row cannot be added. For many-to-many, the
     * junction row is written first, linking currentId to the parent value and relatedId to the
     * child key. The child record is then written with that key in its child id field.
     */
    private ActionResult callSubmit(Relationship relation, DataSource dataSource, SFormValue dataSourceData, String parentIdFieldValue, Map<String, String> childIdFieldValues, FormAction formAction) throws Exception {
        ActionResult result = new ActionResult();
        switch (relation.getType()) {
            case ONE_TO_ONE:
            case ONE_TO_MANY:
                // The parent value goes straight into the child record's child id field.
                String parentIdField = relation.getParentIdField();
                String childIdField = relation.getChildIdField();
                result = sendToDatasource(dataSource.getId(), dataSourceData, childIdField, parentIdFieldValue, childIdFieldValues, formAction);
                break;
            case MANY_TO_MANY:
                int junctionTableId = relation.getJunctionTableId();
                parentIdField = relation.getParentIdField();
                childIdField = relation.getChildIdField();
                // The child key is resolved from the child row. If none is found, a new guid
                // becomes both the junction's relatedId and the child's key, so the two stay
                // linked.
                String childFieldValue = getFieldValueForChildDatasourceRelation(relation.getChildDataSourceId(), childIdField, dataSourceData, Utils.guid(), childIdFieldValues);
                Map<String, String> junctionTableData = new HashMap<String, String>();
                junctionTableData.put("currentId", parentIdFieldValue);
                junctionTableData.put("relatedId", childFieldValue);
                DataSourceAddResult addJunctionTableResult = DataSourceManager.getInstance().add(junctionTableId, junctionTableData);
                if (addJunctionTableResult.isSuccess()) {
                    result = sendToDatasource(dataSource.getId(), dataSourceData, childIdField, childFieldValue, childIdFieldValues, formAction);
                } else {
                    Log.e(TAG, "Can`t add record to junction table: " + junctionTableId);
                }
                break;
        }
        return result;
    }

    /**
     * Unlike the child lookup, only null triggers the fallback, so an empty string found on the
     * parent item is returned as is.
     */
    private String getFieldValueForParentDatasourceRelation(String parentIdField, SFormValue form, String defaultValue) {
        String result = null;
        String where = null;
        if (form.getDatasourceItem() != null && form.getDatasourceItem().getParentItem() != null) {
            where = "Data source";
            DatasourceItem datasourceItem = form.getDatasourceItem().getParentItem();
            result = findValue(datasourceItem, parentIdField);
        }
        if (result == null) {
            where = "Guid";
            result = defaultValue;
        }
        Log.d(TAG, "Relation: " + where + " : " + parentIdField + " : " + result);
        return result;
    }

    /**
     * Sources are tried in order: a form control mapped to the field for the child data source,
     * the form's item, the carried-over values, then the default. A blank at any step moves on;
     * for example, no control, an item value of "" and a carried map {key: 42} give "42".
     */
    private String getFieldValueForChildDatasourceRelation(int childDataSourceId, String parentIdField,
                                                           SFormValue form, String defaultValue, Map<String, String> childIdFieldValues) {
        String where = "Form value";
        String result = findValue(childDataSourceId, form, parentIdField);
        if (StringUtils.isBlank(result)) {
            where = "Data source item";
            DatasourceItem datasourceItem = form.getDatasourceItem();
            result = findValue(datasourceItem, parentIdField);
        }
        if (StringUtils.isBlank(result)) {
            where = "Relation";
            result = findValue(childIdFieldValues, parentIdField);
        }
        if (StringUtils.isBlank(result)) {
            where = "Guid";
            result = defaultValue;
        }
        Log.d(TAG, "Relation: " + where + " : " + parentIdField + " : " + result);
        return result;
    }

    /**
     * Returns the text of the first value whose control maps to the field for the given data
     * source. Controls without field ids are skipped, and a null field id is logged and skipped.
     */
    private String findValue(int dataSourceId, SFormValue form, String parentIdField) {
        for (SValue sValue : form.getValues()) {
            String controlId = sValue.getControlId();
            Control control = config.getControlById(controlId);
            if (!(control instanceof HasFieldId)) {
                continue;
            }
            FieldId fieldId = ((HasFieldId) control).getFieldId();
            if (fieldId == null) {
                Log.e(TAG, "Field is NULL for control:" + controlId + " parentFieldId:" + parentIdField + " datasource:" + dataSourceId);
                continue;
            }
            String id = fieldId.getId(dataSourceId);
            if (StringUtils.equals(id, parentIdField)) {
                return sValue.toString();
            }
        }
        return null;
    }

    private String findValue(Map<String, String> childIdFieldValues, String parentIdField) {
        // A key mapped to null also yields null, like an absent key.
        return (childIdFieldValues == null || childIdFieldValues.isEmpty() || !childIdFieldValues.containsKey(parentIdField))
                ? null : childIdFieldValues.get(parentIdField);
    }

    /**
     * Reads the item's typed values, not its raw values, and returns their text form.
     */
    private String findValue(DatasourceItem datasourceItem, String parentIdField) {
        if (datasourceItem != null) {
            Map<String, SValue> values = datasourceItem.getValues();
            if (values.containsKey(parentIdField)) {
                return values.get(parentIdField).toString();
            }
        }
        return null;
    }

    private CustomListOperationCommand createCustomListOperationCommand(String operationName, int dataSourceId, HashMap<String, String> fieldMap, Map<String, String> inputControlsMap) {
        // Both maps are serialized as JSON objects, the record values into the set clause and the
        // form inputs into the input clause. They are sent alongside the user, app database and
        // device identity.
        int appDbId = config.getAppDbId();
        UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
        int userId = userInfo.getID();
        String userInfoString = NewSnappiiRequestor.getUserInfo(userInfo).toString();
        String deviceId = Utils.getDeviceId();
        String setClause = new JSONObject(fieldMap).toString();
        String inputClause = new JSONObject(inputControlsMap).toString();
        return new CustomListOperationCommand.Builder(operationName)
                .setUserId(userId)
                .setAppDbId(appDbId)
                .setDataSourceId(dataSourceId)
                .setSetClause(setClause)
                .setInputClause(inputClause)
                .setDeviceId(deviceId)
                .setUserInfo(userInfoString)
                .build();
    }
}
