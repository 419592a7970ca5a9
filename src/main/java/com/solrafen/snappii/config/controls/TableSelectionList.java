package com.solrafen.snappii.config.controls;

/**
 * The list on a table selection's form: the rows of the selection's data source to pick from,
 * under the selection's own control id, so the form's one value is the selection value.
 */
@SuppressWarnings("serial")
public class TableSelectionList extends TableSelectionControl {

    public TableSelectionList() {
    }

    TableSelectionList(TableSelectionControl selection) {
        setControlId(selection.getControlId());
        setTitle(selection.getTitle());
        setFrame(new SnappiiFrame(0, 0, -1, -1));
        setDataSourceId(selection.getDataSourceId());
        setSelectionMode(selection.getSelectionMode());
        setDataMappings(selection.getDataMappings());
        setTableInputId(selection.getTableInputId());
        setServerSearchOptions(selection.getServerSearchOptions());
    }
}
