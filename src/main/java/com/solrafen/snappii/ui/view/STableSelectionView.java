/*
 * Fills a multiple-choice list with the rows of the selection control's data source, loaded
 * asynchronously as soon as createView runs. Each row shows every raw field, but only the mapped
 * field ids get a column. Every tap rebuilds the selection value from all checked positions. Each
 * checked data source item becomes a form row with one value per data mapping, stored under the
 * mapping's input field id. The "Done" menu item finds the enclosing FormView and saves it.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ViewParent;
import android.widget.ListView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.TableSelectionDataMapping;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.ui.CustomMenuItem;
import com.solrafen.snappii.ui.adapters.ListItemArrayAdapter;
import com.solrafen.snappii.ui.view.advanced.list.view.SBaseListView;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.filter.QueryUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SListItem;
import com.solrafen.snappii.values.STableSelectionValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The selection form's list: the rows of the selection's data source, a column per mapped field.
 * Tapping rows checks them; "Done" saves the form, which returns the checked rows (each cell under
 * its mapped input id, with the row's item hash code) as the selection value.
 */
public class STableSelectionView extends SBaseListView implements SView<STableSelectionValue>, WantToAppMenu {

    private static final String TAG = STableSelectionView.class.getSimpleName();

    private final TableSelectionControl control;
    /**
     * Kept in the same order as the adapter's rows, so a checked list position indexes straight
     * into it.
     */
    private final List<DatasourceItem> items = new ArrayList<>();
    /**
     * Null until setValue. Taps then change only the list's checks, not any value.
     */
    private STableSelectionValue value;
    private boolean viewEnabled = true;

    public STableSelectionView(Context context, TableSelectionControl control) {
        super(context);
        this.control = control;
        // Multiple choice makes the list keep a checked flag per position, which collectChecked
        // reads.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // The whole value is rebuilt on each tap, not just the tapped row.
        listView.setOnItemClickListener((parent, view, position, id) -> collectChecked());
    }

    public static STableSelectionView createView(Context context, TableSelectionControl control) {
        STableSelectionView view = new STableSelectionView(context, control);
        view.setControlId(control.getControlId());
        view.setFrame(control.getFrame());
        // Loading starts here. The rows appear later, when the select handler calls showItems.
        view.load(null);
        return view;
    }

    @Override
    protected void load(String query) {
        // The query argument is ignored. The data source query is built from the control alone.
        DataSourceManager.getInstance().select(QueryUtils.createQueryForControl(control, null), new AsyncHandler<DataSourceSelectResult>() {
            @Override
            public void onSuccess(DataSourceSelectResult result) {
                showItems(result.getItems());
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "Rows of " + controlId + " not loaded", e);
                // On failure the list and items are both emptied rather than keeping older rows.
                showItems(new ArrayList<DatasourceItem>());
            }
        });
    }

    private void showItems(List<DatasourceItem> loaded) {
        // items is replaced before the new adapter is set, keeping positions aligned with the rows
        // shown.
        items.clear();
        items.addAll(loaded);
        List<String> fields = new ArrayList<>();
        for (TableSelectionDataMapping mapping : control.getDataMappings()) {
            fields.add(mapping.getFieldId());
        }
        List<SListItem> rows = new ArrayList<>();
        for (DatasourceItem item : loaded) {
            SListItem row = new SListItem(controlId);
            // All raw values are copied into the row, including fields no mapping names; those
            // have no column.
            for (Map.Entry<String, String> field : item.getRawValues().entrySet()) {
                row.setField(field.getKey(), field.getValue());
            }
            rows.add(row);
        }
        listView.setAdapter(new ListItemArrayAdapter(getContext(), rows, STableInputView.columns(fields)));
    }

    /** The checked rows become the selection value's rows. */
    private void collectChecked() {
        if (value == null) {
            return;
        }
        // The value is cleared first, so unchecked rows drop out of it.
        value.clear();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < items.size(); i++) {
            // SparseBooleanArray.get returns false for positions never checked. With four items
            // and rows 1 and 3 checked, the value gets two rows, in the order 1 then 3.
            if (checked.get(i)) {
                DatasourceItem item = items.get(i);
                // The number paired with each row is the hash of its raw value map, so two items
                // with equal raw values give the same number.
                value.add(row(item), item.getRawValues().hashCode());
            }
        }
        // Saving the form checks it like a table's row form: nothing checked is an empty form.
        value.setEmpty(value.getRows().isEmpty());
    }

    private SFormValue row(DatasourceItem item) {
        SFormValue row = new SFormValue(controlId);
        row.setDatasourceItem(item);
        for (TableSelectionDataMapping mapping : control.getDataMappings()) {
            // The cell type follows the control named by the mapping's input field id. If the
            // factory returns null, a plain SValue with that id is used.
            SValue cell = SValueFactory.createControlValue(SnappiiApplication.getConfig().getControlById(mapping.getInputFieldId()), null);
            if (cell == null) {
                cell = new SValue(mapping.getInputFieldId());
            }
            // A field missing from the item gives null text. Both null and "" mark the cell empty.
            String text = item.getRawValues().get(mapping.getFieldId());
            cell.setTextValue(text);
            cell.setEmpty(text == null || text.isEmpty());
            cell.setDefault(false);
            row.addControlValue(cell);
        }
        return row;
    }

    /** "Done" saves the selection form, which goes back with the selection as its result. */
    @Override
    public List<CustomMenuItem> getCustomMenuItem() {
        return Collections.singletonList(new CustomMenuItem(Utils.getLocalString("doneButton", "Done"), () -> {
            // Walks up the ancestors to the nearest FormView. Without one, for example when the
            // view is detached, "Done" does nothing.
            ViewParent parent = getParent();
            while (parent != null && !(parent instanceof FormView)) {
                parent = parent.getParent();
            }
            if (parent != null) {
                ((FormView) parent).formSave();
            }
        }));
    }

    @Override
    public STableSelectionValue getValue() {
        return value;
    }

    @Override
    public void setValue(STableSelectionValue value) {
        this.value = value;
    }

    @Override
    public boolean isViewEnabled() {
        return viewEnabled;
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        viewEnabled = enabled;
        // Disabling the list view is what stops taps here. viewEnabled is only reported back
        // through isViewEnabled.
        listView.setEnabled(enabled);
    }
}
