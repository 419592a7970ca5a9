package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A table of rows the user adds and edits in a sub-form. The cell controls are the row's inputs:
 * the table's controls, and the one page of its row form when the definition gives it no pages.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class TableInput extends AbstractTableInput {
    private List<Control> cellControls;
    private int cellViewHeight;

    public TableInput() {
    }

    public TableInput(SnappiiButton button, JsonObject json) {
        super(button, json);
        ControlFields.read(json, this, TableInput.class);
    }

    @Override
    public List<Control> getControls() {
        return cellControls != null ? cellControls : super.getControls();
    }

    /** The row form is the table's own form, not a wrapped one. */
    @Override
    public boolean isControlContainer() {
        return false;
    }

    @Override
    public Control getWrappedControl() {
        return null;
    }

    @Override
    public List<SnappiiPage> getPages() {
        List<SnappiiPage> pages = super.getPages();
        if (pages.isEmpty() && cellControls != null && !cellControls.isEmpty()) {
            SnappiiPage page = new SnappiiPage();
            page.setTitle(getTitle());
            page.getControls().addAll(cellControls);
            pages.add(page);
        }
        return pages;
    }
}
