package com.solrafen.snappii.ui.view.form;

import android.util.Log;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.values.SFormValue;

import org.apache.commons.lang3.StringUtils;

/**
 * Finds the data source record a form's inputs are filled from: the record the form was opened
 * with (a list item, or the record edited), read again from its data source when asked to.
 */
public class AutoFiller {
    private static final String TAG = AutoFiller.class.getSimpleName();
    private static final int PAGE_SIZE = 1000;

    private final int formViewType;
    private String key;
    private boolean forceUpdate;

    public AutoFiller(int formViewType) {
        this.formViewType = formViewType;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public AutoFiller forceUpdateData(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
        return this;
    }

    /**
     * The record of the form value, or null when it holds none; with forceUpdateData, the stored
     * copy of it.
     */
    public DatasourceItem getAutoFillItem(Control control, SFormValue formValue) {
        DatasourceItem item = formValue.getDatasourceItem();
        if (item == null || StringUtils.isEmpty(item.getPrimaryKey())) {
            return null;
        }
        if (forceUpdate && item.getDataSourceId() != null) {
            DatasourceItem stored = load(item);
            if (stored != null) {
                return stored;
            }
        }
        Log.d(TAG, "Autofill of " + control.getControlId() + " (type " + formViewType + ", key " + key + ") from " + item.getPrimaryKey());
        return item;
    }

    private DatasourceItem load(DatasourceItem item) {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(item.getDataSourceId());
        query.setPageSize(PAGE_SIZE);
        int loaded = 0;
        try {
            for (int page = 0; ; page++) {
                query.setStart(page);
                DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query);
                for (DatasourceItem candidate : result.getItems()) {
                    if (item.getPrimaryKey().equals(candidate.getPrimaryKey())) {
                        return candidate;
                    }
                }
                loaded += result.getItems().size();
                if (result.getItems().isEmpty() || loaded >= result.getTotal()) {
                    return null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Record " + item.getPrimaryKey() + " can't be read", e);
            return null;
        }
    }
}
