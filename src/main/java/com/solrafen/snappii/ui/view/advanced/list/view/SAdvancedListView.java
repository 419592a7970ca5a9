/*
 * Builds a list over an advanced control's data source and keeps the loaded records in items, in
 * the same order as the adapter rows, so a tap or long press at a position reaches its record. The
 * constructor adds the optional map, search box and buttons; createView then sets the id and frame
 * before the first load(null). Every load, whether from refresh, the search box or a changed
 * advanced search, runs an asynchronous select and hands the result to showItems, which rebuilds
 * the rows and map markers. Edits and deletions end in rowsChanged, which defers to an invalidate
 * listener when one is set.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.ListFieldControl;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.AdvancedListControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.FormReportList;
import com.solrafen.snappii.config.controls.Image;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.dynamic.AdvancedAddressList;
import com.solrafen.snappii.config.controls.dynamic.AdvancedCardList;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.InvalidateListener;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.commands.DeleteSavedCardCommand;
import com.solrafen.snappii.ui.adapters.ListItemArrayAdapter;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.PDFRunListener;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.MapView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SAddressInputValue;
import com.solrafen.snappii.values.SCardInputValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SListItem;
import com.solrafen.snappii.values.SLocationListValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The rows of an advanced list's data source, drawn from its cell controls. A tap on a row opens
 * the list's detail form for that item (a saved card or address goes back to its input, a saved
 * report opens in the PDF viewer); a long press offers its update form and deletion, as the list's
 * permissions allow. Where the list asks for it, an advanced search narrows the rows to those whose
 * chosen field contains a value. When the data source has a location field, the rows' locations
 * are shown on a map too, each titled by the row's first cell.
 */
public class SAdvancedListView extends SBaseListView implements SView<SValue>, Refreshable {

    private static final String TAG = SAdvancedListView.class.getSimpleName();

    /**
     * Its subtype decides what a tap does (address or card list, report list, or any other list)
     * and whether an add button exists; its settings also drive the query, cells and permissions.
     */
    private final AdvancedControl control;
    /**
     * Records of the last load, in adapter order. showItems refills it just before it sets a new
     * adapter, and the click handlers read it by position, so it must only change together with
     * the adapter.
     */
    private final List<DatasourceItem> items = new ArrayList<>();
    /**
     * Held for SView callers; loading and showing rows never read it.
     */
    private SValue value;
    private boolean viewEnabled = true;
    /**
     * Id of the data source's first field whose type is "location" (any case), or null when there
     * is none.
     */
    private String locationFieldId;
    /**
     * Created only together with locationFieldId and otherwise null, which showItems checks before
     * it sets markers.
     */
    private MapView map;
    /**
     * When null, rowsChanged reloads the rows itself.
     */
    private InvalidateListener invalidateListener;

    public SAdvancedListView(Context context, AdvancedControl control) {
        super(context);
        this.control = control;
        // A data source missing from the config counts as having no fields, so no map is made.
        DataSource source = SnappiiApplication.getConfig().getDataSourceById(control.getDataSourceId());
        for (DataField field : source == null ? new ArrayList<DataField>() : source.getFields()) {
            if ("location".equalsIgnoreCase(field.getFieldType())) {
                locationFieldId = field.getId();
                map = new MapView(context);
                // The list gets weight 1 with height 0 in the base class too, so the list and the
                // map split the leftover height in half.
                addView(map, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
                // Only the first location field counts, so a second one adds no second map.
                break;
            }
        }
        // The base class made this the list's empty view, so the message shows whenever a load
        // returns no rows.
        emptyView.setText(control.getEmptyDataMessage());
        if (control.isShowSimpleSearch()) {
            // The search box goes in at index 0, so the buttons added below end up above it.
            showSearchBox();
        }
        if (control.isShowAdvancedSearchButton()) {
            Button advanced = new Button(context);
            advanced.setText(Utils.getLocalString("advancedSearchButton"));
            advanced.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAdvancedSearch();
                }
            });
            // With every option on, the top-to-bottom order becomes add button, advanced button,
            // search box, list, empty message, map, because each later view is inserted at 0.
            addView(advanced, 0);
        }
        // Only saved-address and saved-card lists can add a row from here.
        if (control instanceof AdvancedAddressList || control instanceof AdvancedCardList) {
            Button add = new Button(context);
            add.setText(Utils.getLocalString("addButton"));
            add.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    addItem();
                }
            });
            addView(add, 0);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is the index into items, which showItems keeps in step with the
                // adapter.
                openItem(items.get(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // When offerActions has nothing to offer it returns false, and the long press is
                // reported as unhandled.
                return offerActions(items.get(position));
            }
        });
    }

    public static SAdvancedListView createView(Context context, AdvancedControl control) {
        SAdvancedListView view = new SAdvancedListView(context, control);
        // The id is set before the first load so that the error log and every built row carry it;
        // load(null) asks for all rows, without a simple search.
        view.setControlId(control.getControlId());
        view.setFrame(control.getFrame());
        view.load(null);
        return view;
    }

    /** Told when the list's rows change, as a deleted row does; the form then refreshes its views. */
    public void setInvalidateListener(InvalidateListener invalidateListener) {
        this.invalidateListener = invalidateListener;
    }

    /**
     * Runs after a row is edited away or deleted, and either lets the form refresh its views or
     * reloads this list alone.
     */
    private void rowsChanged() {
        if (invalidateListener != null) {
            invalidateListener.invalidated(this);
        } else {
            refresh();
        }
    }

    @Override
    public void refresh() {
        // Reuses the search box text, or null when there is no box, so a refresh keeps the current
        // simple search.
        load(getSearchQuery());
    }

    @Override
    protected void load(String query) {
        SelectDataQuery select = new SelectDataQuery();
        select.setDataSourceId(control.getDataSourceId());
        // The control's own filter, then its server options and sort, are applied first; a simple
        // search adds its condition on top of them.
        control.assignSearchFilter(select);
        control.getServerSearchOptions().assignToQuery(null, select);
        select.setSortOptions(control.getSortOptions());
        // A null or blank query skips the simple search, so all rows matching the other settings
        // come back.
        if (StringUtils.isNotBlank(query)) {
            control.getSimpleSearchQuery(query, select);
        }
        // Both outcomes go through showItems: on an error the list is emptied and shows the empty
        // message instead of keeping stale rows.
        DataSourceManager.getInstance().select(select, new AsyncHandler<DataSourceSelectResult>() {
            @Override
            public void onSuccess(DataSourceSelectResult result) {
                showItems(result.getItems());
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "Rows of " + controlId + " not loaded", e);
                showItems(new ArrayList<DatasourceItem>());
            }
        });
    }

    private void showItems(List<DatasourceItem> loaded) {
        // items is replaced before the adapter below, so a tap never sees a record from a previous
        // load.
        items.clear();
        items.addAll(loaded);
        List<ListFieldControl> cells = cellControls();
        List<SListItem> rows = new ArrayList<>();
        List<SLocationValue> locations = new ArrayList<>();
        for (DatasourceItem item : loaded) {
            SListItem row = new SListItem(controlId);
            // Every raw field of the record is copied into the row under its own key, and the
            // adapter then looks up the fields that the cells name.
            for (Map.Entry<String, String> field : item.getRawValues().entrySet()) {
                row.setField(field.getKey(), field.getValue());
            }
            rows.add(row);
            // Records with a blank or missing location, or loaded when the source has no location
            // field, get no marker.
            String where = locationFieldId == null ? null : item.getRawValues().get(locationFieldId);
            if (StringUtils.isNotBlank(where)) {
                SLocationValue location = new SLocationValue();
                location.setTextValue(where);
                // The marker is titled by the row's value for the first cell's text; with no cells
                // it is titled by the location text itself.
                location.setDescription(cells.isEmpty() ? where : row.getFieldByTag(cells.get(0).getText()));
                locations.add(location);
            }
        }
        listView.setAdapter(new ListItemArrayAdapter(getContext(), rows, cells));
        if (map != null) {
            SLocationListValue shown = new SLocationListValue(controlId);
            shown.setData(locations);
            // The map gets the full marker list of this load, so markers of earlier loads are not
            // kept.
            map.setValue(shown);
        }
    }

    /** The list's label and image cells, at pixel frames; each names the item field it shows. */
    private List<ListFieldControl> cellControls() {
        // The saved-address and card lists lay their cells out in pixels already.
        double scale = control instanceof AdvancedAddressList || control instanceof AdvancedCardList
                ? 1 : SnappiiApplication.getConfig().getScale();
        // Frames and font sizes are multiplied by scale. With scale 2, a frame at top 10 and width
        // 100 becomes top 20 and width 200, and a font size of 12 becomes "24.0".
        List<ListFieldControl> cells = new ArrayList<>();
        if (control.getCellControls() == null) {
            // A control with no cell controls gives an empty list; showItems then titles markers
            // with their location text.
            return cells;
        }
        for (Control cell : control.getCellControls()) {
            ListFieldControl field = new ListFieldControl();
            SnappiiFrame f = cell.getFrame();
            field.setFrame(new SnappiiFrame(f.getTop() * scale, f.getLeft() * scale, f.getWidth() * scale, f.getHeight() * scale));
            if (cell instanceof Label) {
                Label label = (Label) cell;
                field.setControlType("Label");
                // A label bound to a field (non-empty text field id) carries that field's id; an
                // unbound label keeps its literal text.
                field.setText(label.getTextFieldId().isEmpty() ? label.getText() : label.getTextFieldId().getId());
                field.setFontSize(String.valueOf(label.getFontSize() * scale));
            } else if (cell instanceof Image) {
                Image image = (Image) cell;
                field.setControlType("Image");
                // As with labels, a bound image carries its field id and an unbound one its fixed
                // URL.
                field.setUrl(image.getImageFieldId().isEmpty() ? image.getImageUrl() : image.getImageFieldId().getId());
            } else {
                // Cells that are neither labels nor images are skipped and never reach the
                // adapter.
                continue;
            }
            cells.add(field);
        }
        return cells;
    }

    private void openItem(DatasourceItem item) {
        // The list type is checked first, so a card or address list returns its row even when a
        // detail form is set.
        if (control instanceof AdvancedCardList || control instanceof AdvancedAddressList) {
            returnChosen(item.getRawValues());
            return;
        }
        if (control instanceof FormReportList) {
            // A report row opens the file whose path is stored in its "path" field.
            PDFRunListener.open(getContext(), new File(item.getRawValues().get("path")));
            return;
        }
        String detailId = control.getDetailViewControlId();
        // Without a detail form a tap on a row does nothing.
        if (StringUtils.isBlank(detailId)) {
            return;
        }
        SFormValue formValue = new SFormValue(detailId);
        formValue.setDatasourceItem(item);
        // The detail form opens with the tapped record, from which its inputs are filled.
        SnappiiApplication.getFormManager().pushForm(formValue);
    }

    /**
     * A saved card or address is listed for its input to pick from: the tapped one goes back to the
     * input, which reads it under its id plus "_list". The card list's id is its input's plus
     * "_card_list"; the address list has its input's id.
     */
    private void returnChosen(Map<String, String> f) {
        SValue chosen;
        if (control instanceof AdvancedCardList) {
            // For a list with id "pay_card_list" the card goes back under "pay_list", for the
            // input "pay".
            SCardInputValue card = new SCardInputValue(StringUtils.removeEnd(controlId, "_card_list") + "_list");
            card.setCreditCard(new SCardInputValue.CreditCard().setCardId(f.get("StripeId")).setNumber(f.get("Number"))
                    .setBrand(f.get("Brand")).setExpMonth(f.get("ExpMonth")).setExpYear(f.get("ExpYear")).setCvc(f.get("CvcCode")));
            chosen = card;
        } else {
            // For an address list with id "ship" the address goes back under "ship_list".
            SAddressInputValue address = new SAddressInputValue(controlId + "_list");
            address.setAddress(new SAddressInputValue.Address().setline1(f.get("Line1")).setline2(f.get("Line2"))
                    .setCity(f.get("City")).setState(f.get("State")).setCountry(f.get("Country")).setZip(f.get("Zip")));
            chosen = address;
        }
        SFormValue result = new SFormValue(controlId);
        result.addControlValue(chosen);
        // The chosen value travels in a form value under the list's own id as the result of
        // popping this form.
        SnappiiApplication.getFormManager().popForm(result, true);
    }

    /** The list's add form; the card list's opens as its card input opens it. */
    private void addItem() {
        SFormValue formValue = new SFormValue(control.getAddFormControlId());
        // The new record knows only its data source; the add form fills in the rest.
        DatasourceItem item = new DatasourceItem();
        item.setDataSourceId(control.getDataSourceId());
        formValue.setDatasourceItem(item);
        if (control instanceof AdvancedCardList) {
            Bundle arguments = new Bundle();
            // The input's id goes along as "table_id", e.g. "pay" for the list "pay_card_list".
            arguments.putString("table_id", StringUtils.removeEnd(controlId, "_card_list"));
            SnappiiApplication.getFormManager().pushFormForResult(formValue, FormManager.NavigationAction.ADD_CREDIT_CARD_FORM, arguments);
            return;
        }
        // Lists other than card lists open their add form in add mode with a plain push.
        formValue.setMode(SFormValue.MODE_ADD);
        SnappiiApplication.getFormManager().pushForm(formValue);
    }

    private boolean offerActions(final DatasourceItem item) {
        // Editing needs the update permission and an update form that exists in the config.
        final boolean edit = control.isUserHasUpdatePermission()
                && SnappiiApplication.getConfig().getControlById(control.getUpdateFormControlId()) != null;
        final boolean delete = control.isUserHasDeletePermission();
        if (!edit && !delete) {
            return false;
        }
        // Edit, when offered, is always the first entry, which the click handler relies on.
        List<String> names = new ArrayList<>();
        if (edit) {
            names.add(Utils.getLocalString("editButton"));
        }
        if (delete) {
            names.add(Utils.getLocalString("deleteButton"));
        }
        new AlertDialog.Builder(getContext()).setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With both entries, 0 is edit and 1 is delete. With delete alone, 0 is delete, so
                // any choice that is not edit deletes.
                if (edit && which == 0) {
                    SFormValue formValue = new SFormValue(control.getUpdateFormControlId());
                    formValue.setDatasourceItem(item);
                    formValue.setMode(SFormValue.MODE_EDIT);
                    SnappiiApplication.getFormManager().pushForm(formValue);
                } else if (control instanceof AdvancedCardList) {
                    // A saved card is deleted on the server by its card id and not only in the
                    // local data source.
                    deleteCard(item.getRawValues().get("StripeId"));
                } else {
                    // Other rows are removed by their primary key under "_key", and the list is
                    // refreshed right away.
                    DataSourceManager.getInstance().removeAll(control.getDataSourceId(), "_key", item.getPrimaryKey());
                    rowsChanged();
                }
            }
        }).show();
        return true;
    }

    /** Deletes the saved card on the server, then drops its row from the cards data source. */
    private void deleteCard(final String stripeCardId) {
        final SnappiiApplication app = SnappiiApplication.getInstance();
        // The app id, the user id and the payment live-mode setting go into the request together
        // with the card id.
        final DeleteSavedCardCommand command = new DeleteSavedCardCommand.DeleteSavedCardCommandBuilder(
                String.valueOf(app.getAppModule().getAppId()), String.valueOf(app.getUserInfo().getID()))
                .setStripeCardId(stripeCardId)
                .setUseLiveMode(SnappiiApplication.getConfig().getPaymentSettings().isLiveMode())
                .build();
        // The request and the local removal run on a new thread; only rowsChanged is posted back
        // to the view's thread, since it touches views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    NewSnappiiRequestor.getSharedInstance().executeCommand(command);
                    // The row is removed only after the request returns without throwing.
                    DataSourceManager.getInstance().removeAll(control.getDataSourceId(), "StripeId", stripeCardId);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            rowsChanged();
                        }
                    });
                } catch (Exception e) {
                    // A failed request or removal is only logged: the row stays and no refresh
                    // happens.
                    Log.e(TAG, "deleteSavedCard", e);
                }
            }
        }).start();
    }

    /** The user's condition (the chosen field contains the value) narrows the rows; Clear drops it. */
    private void showAdvancedSearch() {
        final List<DataField> fields = SnappiiApplication.getConfig().getDataSourceById(control.getDataSourceId()).getFields();
        List<String> names = new ArrayList<>();
        for (DataField field : fields) {
            names.add(control.getLocalizedFieldName(field));
        }
        final Spinner field = new Spinner(getContext());
        // The names are built in the same order as fields, so the spinner position indexes fields
        // directly.
        field.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, names));
        final EditText term = new EditText(getContext());
        LinearLayout form = new LinearLayout(getContext());
        form.setOrientation(VERTICAL);
        form.addView(field);
        form.addView(term);
        new AlertDialog.Builder(getContext()).setView(form)
                .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // One CONTAINS condition replaces any earlier one; an empty term is still
                        // set as a condition.
                        setAdvancedSearch(Collections.singletonList(new WhereItem(fields.get(field.getSelectedItemPosition()),
                                AdvancedSearchCondition.CONTAINS, term.getText().toString(), "AND")));
                    }
                })
                .setNeutralButton(Utils.getLocalString("clearButton", "Clear"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Null drops the advanced condition altogether.
                        setAdvancedSearch(null);
                    }
                }).show();
    }

    private void setAdvancedSearch(List<WhereItem> whereItems) {
        ((AdvancedListControl) control).setAdvancedSearchWhereItems(whereItems);
        // The rows are reloaded with the new condition and the current simple search text.
        refresh();
    }

    @Override
    public SValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
        this.value = value;
    }

    @Override
    public boolean isViewEnabled() {
        return viewEnabled;
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        viewEnabled = enabled;
        // Disabling the list also stops taps and long presses on its rows.
        listView.setEnabled(enabled);
    }
}
