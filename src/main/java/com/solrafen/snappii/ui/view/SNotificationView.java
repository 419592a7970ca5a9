/*
 * Shows a list of deals fetched from the shared requestor, with a progress bar during the request
 * and a text message when there is nothing to show. createView builds the view and runs init,
 * which inflates the layout, wires the adapter and item click listener, and starts loadData. The
 * request callback then calls addItems or showEmptyView, which switch which of the three child
 * views is visible. Tapping a row wraps that deal in a new form value under this view's control id
 * and pushes it to the application's form manager. The view holds no value of its own: getValue
 * returns null, and setValue and setSViewListener ignore their arguments.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.controls.NotificationsControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.adapters.NotificationsArrayAdapter;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SDealValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;
import com.the_mobile_app_shop.load_one_app.R;

import java.util.List;

public class SNotificationView extends FrameLayout implements AdapterView.OnItemClickListener, SView<SValue> {
    private static final String TAG = SNotificationView.class.getName();

    private String controlId;
    private SnappiiFrame frame;
    private NotificationsArrayAdapter adapter;
    private ListView listView;
    private TextView emptyView;
    private ContentLoadingProgressBar progressBar;

    /**
     * Inflates nothing. The child views and adapter exist only after init, which createView calls,
     * so the show methods and onItemClick need a view built through createView.
     */
    public SNotificationView(Context context) {
        super(context);
    }

    private void init(NotificationsControl control) {
        this.frame = control.getFrame();
        controlId = control.getControlId();
        // Attaches the layout as children of this FrameLayout; the findViewById calls below depend
        // on it.
        LayoutInflater.from(getContext()).inflate(R.layout.notification_layout, this);

        listView = (ListView) findViewById(R.id.notification_list);
        adapter = new NotificationsArrayAdapter(getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        progressBar = (ContentLoadingProgressBar) findViewById(R.id.content_progress_bar);
        // Shown before the request starts so it covers the wait; showListView and showEmptyView
        // both hide it.
        progressBar.show();

        emptyView = (TextView) findViewById(R.id.empty_text);
        emptyView.setText(Utils.getLocalString("offersNoneAvailableMessage", "No offers currently available."));

        // Runs last so the adapter and the three views that the callbacks touch already exist.
        loadData();
    }

    private void loadData() {
        try {
            // The async error path and the synchronous catch below both end in the empty-text
            // state, so a failure never leaves the progress bar showing.
            NewSnappiiRequestor.getSharedInstance().getNotifications(new BaseAsyncHandler<List<SDealValue>>() {
                @Override
                public void onSuccess(List<SDealValue> result) {
                    addItems(result);
                }

                @Override
                public void onError(Exception e) {
                    super.onError(e);
                    Log.e(TAG, e.getMessage(), e);
                    showEmptyView();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            showEmptyView();
        }
    }

    /**
     * Together with showEmptyView, this gives exactly one of the list or the empty text as
     * visible, with the progress bar hidden in both.
     */
    private void showListView() {
        listView.setVisibility(VISIBLE);
        progressBar.hide();
        emptyView.setVisibility(GONE);
    }

    private void showEmptyView() {
        listView.setVisibility(GONE);
        progressBar.hide();
        emptyView.setVisibility(VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the adapter's rows. A null item is ignored, so nothing is pushed.
        final SDealValue deal = adapter.getItem(position);
        if (deal != null) {
            // Changes the adapter's own deal object, so its control id stays "notification-item"
            // after the push. The deal goes in under that fixed id, while the form value itself
            // uses this view's control id.
            deal.setControlId("notification-item");
            final SFormValue formValue = new SFormValue(getControlId());
            formValue.addControlValue(deal);
            SnappiiApplication.getFormManager().pushForm(formValue);
        }
    }

    /**
     * Null and empty lists both show the empty text. addAll appends without clearing, so two calls
     * with three deals each leave six rows.
     */
    protected void addItems(List<SDealValue> value) {
        if (value == null || value.isEmpty()) {
            showEmptyView();
        } else {
            adapter.addAll(value);
            showListView();
        }
    }

    /**
     * The only path that runs init; the plain constructor leaves the view uninflated.
     */
    public static SView createView(final Context context, final NotificationsControl listControl) {
        final SNotificationView view = new SNotificationView(context);
        view.init(listControl);
        return view;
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
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SValue getValue() {
        return null;
    }

    @Override
    public void setValue(SValue value) {
        // do nothing
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        // do nothing
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }
}
