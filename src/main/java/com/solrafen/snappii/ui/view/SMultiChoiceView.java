/*
 * Shows a single or multiple choice list as one line of text, with the chosen options joined by ",
 * ". A click goes to the SButtonListener, which may open showChoicesDialog. The options start as
 * the config's list. When the control has data-source options, refresh replaces them with the
 * distinct non-blank values of one field, read by an asynchronous select and filtered by the
 * choices of a parent control reached through the value's parent. The dialog checks the options
 * named in the current text, and OK or Clear writes the selection back through choose, which
 * updates the SValue, the text and the listeners.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.ui.view.customListDialog.CustomListDialog;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A multiple choice list: shows the chosen options (joined with ", ") and, on a tap, a dialog to
 * choose them. Options come from the config, or from a data source field filtered by the choice
 * of a parent list.
 */
public class SMultiChoiceView extends TextView implements SView<SValue>, SClickable, SCanBeChanged, Refreshable, View.OnClickListener {

    private static final String TAG = SMultiChoiceView.class.getSimpleName();
    /**
     * Joins choices into the value's text, and chosen and refresh split on it again, so both
     * directions depend on the same string.
     */
    private static final String SEPARATOR = ", ";

    private final MultipleChoiceList control;
    /**
     * refresh replaces this list rather than editing it; the dialog reads it each time it opens.
     */
    private List<String> options = new ArrayList<>();
    /**
     * Never null, because setSViewListener swaps null for DUMMY, so choose can call it without a
     * check.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    private SButtonListener sButtonListener;
    private UserInputListener userInputListener;
    private SnappiiFrame frame;
    private SValue value;
    /**
     * Kept apart from View.isEnabled: a disabled view still receives clicks, but onClick ignores
     * them.
     */
    private boolean viewEnabled = true;

    public SMultiChoiceView(Context context, MultipleChoiceList control) {
        super(context);
        this.control = control;
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(12, 0, 12, 0);
        setTextColor(Color.BLACK);
        setHint(control.getTitle());
        setBackgroundColor(Color.WHITE);
        setOnClickListener(this);
        if (control.getOptions() != null) {
            // Copied so that the view's list can be replaced without touching the config's list.
            options = new ArrayList<>(control.getOptions());
        }
    }

    public static SMultiChoiceView createView(Context context, MultipleChoiceList control) {
        SMultiChoiceView view = new SMultiChoiceView(context, control);
        view.setFrame(control.getFrame());
        if (control.getDbOptions() != null) {
            // value is still null here, so this first load has no parent filter; the config
            // options stay until the select returns.
            view.refresh();
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // The click does not open the dialog itself; without a button listener it does nothing.
        if (viewEnabled && sButtonListener != null) {
            sButtonListener.onSButtonClick(this);
        }
    }

    /** Reloads options from the data source, filtered by the parent list's choice. */
    @Override
    public void refresh() {
        final MultipleChoiceList.DbOptions dbOptions = control.getDbOptions();
        if (dbOptions == null) {
            return;
        }
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dbOptions.getDataSourceId());
        String parentId = dbOptions.getParentMultipleInputId();
        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(dbOptions.getDataSourceId());
        // The parent filter needs a parent id, a value placed in a parent form and a known data
        // source; otherwise the query has no where items.
        if (StringUtils.isNotBlank(parentId) && value != null && value.getParentValue() != null && dataSource != null) {
            SValue parentValue = value.getParentValue().getValueByControlId(parentId);
            List<WhereItem> where = new ArrayList<>();
            if (parentValue != null && !parentValue.isEmpty()) {
                // A parent text "Red, Blue" gives two EQUALS items joined by OR: field = Red OR
                // field = Blue.
                for (String choice : parentValue.getTextValue().split(SEPARATOR)) {
                    where.add(new WhereItem(dataSource.getFieldById(dbOptions.getParentFieldId()), AdvancedSearchCondition.EQUALS, choice, "OR"));
                }
            }
            query.setWhereItems(where);
        }
        DataSourceManager.getInstance().select(query, new AsyncHandler<DataSourceSelectResult>() {
            @Override
            public void onSuccess(DataSourceSelectResult result) {
                // LinkedHashSet drops repeated values but keeps the order of the rows, so rows A,
                // B, A give the options A, B.
                Set<String> loaded = new LinkedHashSet<>();
                for (DatasourceItem item : result.getItems()) {
                    String option = item.getRawValues().get(dbOptions.getFieldId());
                    if (StringUtils.isNotBlank(option)) {
                        loaded.add(option);
                    }
                }
                // Only the next dialog sees the new list. The text and value are left as they are,
                // so a chosen option that is missing from the list is simply not checked.
                options = new ArrayList<>(loaded);
            }

            @Override
            public void onError(Exception e) {
                // On failure the previous options stay in use.
                Log.e(TAG, "Options of " + control.getControlId() + " not loaded", e);
            }
        });
    }

    public void showChoicesDialog() {
        final CustomListDialog dialog = new CustomListDialog(getContext());
        dialog.setTitle(control.getTitle());
        final ListView list = dialog.getListView();
        list.setChoiceMode(control.isMultiSelect() ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(getContext(), control.isMultiSelect()
                ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_single_choice, options));
        // Options are matched by exact text, so a chosen entry that is no longer an option is
        // dropped when OK is pressed.
        List<String> chosen = chosen();
        for (int i = 0; i < options.size(); i++) {
            list.setItemChecked(i, chosen.contains(options.get(i)));
        }
        dialog.getClearButton().setText(Utils.getLocalString("clearButton", "Clear"));
        dialog.getClearButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear empties the value and closes the dialog at once, without waiting for OK.
                list.clearChoices();
                choose(Collections.<String>emptyList());
                dialog.dismiss();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                List<String> selection = new ArrayList<>();
                // Only positions below options.size() are read. In single choice mode the same
                // array holds the one checked position.
                SparseBooleanArray checked = list.getCheckedItemPositions();
                for (int i = 0; i < options.size(); i++) {
                    if (checked != null && checked.get(i)) {
                        selection.add(options.get(i));
                    }
                }
                choose(selection);
            }
        });
        dialog.show();
    }

    private List<String> chosen() {
        // A null value, an empty value or one with empty text all count as no choice.
        if (value == null || value.isEmpty() || StringUtils.isEmpty(value.getTextValue())) {
            return Collections.emptyList();
        }
        // For example, "Red, Blue" gives [Red, Blue].
        return Arrays.asList(value.getTextValue().split(SEPARATOR));
    }

    private void choose(List<String> selection) {
        if (value == null) {
            // If setValue never supplied a value, the first choice creates one under the control's
            // id.
            value = new SValue(control.getControlId());
        }
        String text = StringUtils.join(selection, SEPARATOR);
        value.setTextValue(text);
        // An empty selection stores "" and marks the value empty. setDefault(false) marks any
        // written choice as not the default.
        value.setEmpty(selection.isEmpty());
        value.setDefault(false);
        setText(text);
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
        // The view listener is told only when it wants to receive changes; the user input listener
        // is always told.
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    @Override
    public void setSButtonClickListener(SButtonListener listener) {
        sButtonListener = listener;
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        userInputListener = listener;
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public SValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
        this.value = value;
        // A null or empty value shows no text, which leaves the hint (the control's title)
        // visible.
        setText(value == null || value.isEmpty() ? "" : value.getTextValue());
    }

    @Override
    public String getControlId() {
        return control.getControlId();
    }

    @Override
    public void setControlId(String controlId) {
        // The id is the control's.
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        sViewListener = listener != null ? listener : SViewListener.DUMMY;
    }

    @Override
    public boolean isViewEnabled() {
        return viewEnabled;
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        viewEnabled = enabled;
        setAlpha(enabled ? 1f : 0.5f);
        if (value != null) {
            // The value counts as enabled only when the view is both enabled and visible.
            // setVisible applies the same rule from its side.
            value.setEnabled(enabled && isVisible());
        }
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
        if (value != null) {
            value.setEnabled(visible && viewEnabled);
        }
    }
}
