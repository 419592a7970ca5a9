/*
 * Recomputes the calculated cells of a table input row by row. Each row gets its own formulas
 * manager over the table's controls, and that manager's listener writes each recalculated value
 * back into the row before recalculateAll runs.
 */
package com.solrafen.snappii.utils.view;

import com.solrafen.snappii.config.controls.AbstractTableInput;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

public class TableUtils {

    /**
     * Recalculates the calculated fields of every row of a table input.
     */
    public static void fullRecalculateTableRows(STableInputValue tableValue, AbstractTableInput tableInput) {
        for (final SFormValue row : tableValue.getRows()) {
            ControlValueFormulasManager manager = new ControlValueFormulasManager(tableInput.getControls(), row, true, false);
            manager.setValueRecalculatedListener(new ControlValueFormulasManager.OnValueRecalculatedListener() {
                @Override
                public void valueRecalculated(String controlId, SValue value) {
                    SValue cell = row.getValueByControlId(controlId);
                    // A control without a cell in the row gets the recalculated value object
                    // itself as its new cell.
                    if (cell == null) {
                        cell = value;
                        row.addControlValue(cell);
                    }
                    cell.setTextValue(value.getTextValue());
                    // The empty flag follows the text, so null or "" marks the cell empty.
                    cell.setEmpty(StringUtils.isEmpty(value.getTextValue()));
                }
            });
            manager.recalculateAll();
        }
    }
}
