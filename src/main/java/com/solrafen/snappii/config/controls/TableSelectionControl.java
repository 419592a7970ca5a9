package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.interfaces.SearchConditionsFilteredControl;
import com.solrafen.snappii.utils.ParsingUtils;
import com.solrafen.snappii.utils.ServerSearchConditions;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Selects rows of a data source, either into a table input (tableInputId) or, in DATA_MAPPING
 * mode, into form fields through dataMappings. "listSearchOptions" filters the rows on the
 * server, with form values as variables.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class TableSelectionControl extends AbstractTableInput implements SearchConditionsFilteredControl {
    private SelectionMode selectionMode = SelectionMode.TABLE_INPUT;
    private List<TableSelectionDataMapping> dataMappings = new ArrayList<>();
    /**
     * The data source the selected rows are written to as children of the submitted record.
     */
    private int submitDataSourceId;
    private transient ServerSearchConditions serverSearchOptions;

    public TableSelectionControl() {
    }

    public TableSelectionControl(SnappiiButton button, JsonObject json, Config config) {
        super(button, json);
        ControlFields.read(json, this, TableSelectionControl.class);
        JsonElement options = json.get("listSearchOptions");
        if (options != null && options.isJsonObject()) {
            serverSearchOptions = ParsingUtils.parseServerConditions(options.getAsJsonObject(), config.getDataSourceById(getDataSourceId()));
        }
    }

    /** The selection form: one page holding the list of the data source's rows to pick from. */
    @Override
    public List<SnappiiPage> getPages() {
        List<SnappiiPage> pages = super.getPages();
        if (pages.isEmpty() && getClass() == TableSelectionControl.class) {
            SnappiiPage page = new SnappiiPage();
            page.setTitle(getTitle());
            page.getControls().add(new TableSelectionList(this));
            pages.add(page);
        }
        return pages;
    }

    public static boolean isTableSelectionControl(Control control) {
        return control instanceof TableSelectionControl;
    }

    public ServerSearchConditions getServerSearchOptions() {
        if (serverSearchOptions == null) {
            serverSearchOptions = new ServerSearchConditions();
        }
        return serverSearchOptions;
    }

    public enum SelectionMode {
        TABLE_INPUT,
        DATA_MAPPING
    }
}
