/*
 * Shows the rows of a table input value as a list with one label column per cell control of the
 * table, and puts an "Add" button above the rows. setValue stores the value and rebuilds the
 * adapter at once through load. A tap on the button or on a row goes through openRow, which pushes
 * a row form with FormManager using the table id and row position as arguments. viewEnabled blocks
 * both kinds of tap. The button is also disabled, and row taps are stopped by the check in
 * openRow.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.ListFieldControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.ui.adapters.ListItemArrayAdapter;
import com.solrafen.snappii.ui.view.advanced.list.view.SBaseListView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SListItem;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a table input, a column per cell control. "Add" opens the table's row form for a
 * new row; a tap on a row opens it for that row. The form's result comes back to the form view.
 */
public class STableInputView extends SBaseListView implements SView<STableInputValue> {

    /**
     * Its getControls() gives the column ids and their order, one column per cell control.
     */
    private final TableInput control;
    private final Button addButton;
    /**
     * May be null. load then shows no rows, and openRow ignores taps on rows.
     */
    private STableInputValue value;
    private boolean viewEnabled = true;

    public STableInputView(Context context, TableInput control) {
        super(context);
        this.control = control;
        addButton = new Button(context);
        addButton.setText(Utils.getLocalString("addButton", "Add"));
        addButton.setOnClickListener(v -> openRow(-1));
        // Index 0 puts the button first among this view's children.
        addView(addButton, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        listView.setOnItemClickListener((parent, view, position, id) -> openRow(position));
    }

    public static STableInputView createView(Context context, TableInput control) {
        STableInputView view = new STableInputView(context, control);
        view.setControlId(control.getControlId());
        view.setFrame(control.getFrame());
        return view;
    }

    /** Opens the row form: position -1 adds a row, any other edits a copy of that row. */
    private void openRow(int position) {
        // Editing needs a value to take the row from. Adding (-1) only needs the view to be
        // enabled.
        if (!viewEnabled || (position != -1 && value == null)) {
            return;
        }
        // The list position indexes value.getRows() directly, because load adds exactly one item
        // per row, in the same order.
        SFormValue row = position == -1 ? new SFormValue(controlId) : value.getRows().get(position).clone(controlId);
        Bundle arguments = new Bundle();
        // The pushed form carries the table id and the tapped position, with -1 for a new row.
        arguments.putString("table_id", controlId);
        arguments.putInt("position", position);
        SnappiiApplication.getFormManager().pushFormForResult(row, position == -1
                ? FormManager.NavigationAction.ENTER_TABLE_ADD_FORM : FormManager.NavigationAction.ENTER_TABLE_EDIT_FORM, arguments);
    }

    /**
     * The query is ignored; every load shows all rows of the current value. Each cell becomes an
     * item field keyed by its control id, and empty cells become "". For example, a row with cells
     * a="x" and an empty b gives fields a="x" and b="".
     */
    @Override
    protected void load(String query) {
        List<String> ids = new ArrayList<>();
        for (Control cell : control.getControls()) {
            ids.add(cell.getControlId());
        }
        List<SListItem> items = new ArrayList<>();
        if (value != null) {
            for (SFormValue row : value.getRows()) {
                SListItem item = new SListItem(controlId);
                for (SValue cell : row.getValues()) {
                    item.setField(cell.getControlId(), cell.isEmpty() ? "" : cell.getTextValue());
                }
                items.add(item);
            }
        }
        // A new adapter is built on every load, so changes to the value appear only after setValue
        // or another load.
        listView.setAdapter(new ListItemArrayAdapter(getContext(), items, columns(ids)));
    }

    /** Label cells side by side in a row, one per item field. */
    static List<ListFieldControl> columns(List<String> fields) {
        // Shared with STableSelectionView. It builds one Label column per field id, in list order.
        Config config = SnappiiApplication.getConfig();
        // For example, an initial text size of 14 at scale 1.5 gives 21.
        double textSize = config.getInitTextSize() * config.getScale();
        // Math.max keeps an empty field list from dividing by zero. Integer division drops the
        // remainder: 1000 px over 3 fields gives 333 each.
        int width = config.getScreenWidth() / Math.max(1, fields.size());
        List<ListFieldControl> columns = new ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            ListFieldControl column = new ListFieldControl();
            column.setControlType("Label");
            column.setText(fields.get(i));
            column.setFontSize(String.valueOf(textSize));
            // Column i is offset by i * width, so three columns of 360 start at 0, 360 and 720.
            // The last argument is twice the text size.
            column.setFrame(new SnappiiFrame(0, i * width, width, textSize * 2));
            columns.add(column);
        }
        return columns;
    }

    @Override
    public STableInputValue getValue() {
        return value;
    }

    @Override
    public void setValue(STableInputValue value) {
        this.value = value;
        // A null value clears the list.
        load(null);
    }

    @Override
    public boolean isViewEnabled() {
        return viewEnabled;
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        viewEnabled = enabled;
        // Row taps have no separate switch here. openRow checks viewEnabled for them.
        addButton.setEnabled(enabled);
    }
}
