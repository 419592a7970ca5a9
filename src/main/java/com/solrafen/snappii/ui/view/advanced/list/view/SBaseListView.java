package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.view.SSearchable;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;

/**
 * A list of rows with an optional search box above it and a message when it is empty; it holds
 * the control id and frame of the list views.
 */
public abstract class SBaseListView extends LinearLayout implements SSearchable {

    public interface SearchListener {
        void onSearchStarted(String controlId, String query);
    }

    protected String controlId;
    private SnappiiFrame frame;
    protected final ListView listView;
    protected final TextView emptyView;
    private EditText searchBox;
    private SearchListener searchListener;

    public SBaseListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        listView = new ListView(context);
        emptyView = new TextView(context);
        emptyView.setPadding(16, 16, 16, 16);
        addView(listView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        addView(emptyView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        listView.setEmptyView(emptyView);
    }

    /** Shows a search box; a search from it reloads the rows with the query. */
    protected void showSearchBox() {
        if (searchBox != null) {
            return;
        }
        searchBox = new EditText(getContext());
        searchBox.setSingleLine(true);
        searchBox.setHint(Utils.getLocalString("searchHint", "Search"));
        searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String query = v.getText().toString();
                if (searchListener != null) {
                    searchListener.onSearchStarted(getControlId(), query);
                }
                load(query);
                return true;
            }
        });
        addView(searchBox, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    protected String getSearchQuery() {
        return searchBox == null ? null : searchBox.getText().toString();
    }

    @Override
    public void setSearchListener(SearchListener listener) {
        searchListener = listener;
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    public SnappiiFrame getFrame() {
        return frame;
    }

    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    /** The rows report no input of their own: a list's result comes through its form. */
    public void setSViewListener(SViewListener listener) {
    }

    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    /** Loads the rows that match the query (null or blank for all). */
    protected abstract void load(String query);
}
