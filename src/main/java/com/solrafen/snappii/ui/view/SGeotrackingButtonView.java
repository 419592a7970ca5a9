/*
 * Binds the button to TrackingService while it is attached to a window, and shows with a check
 * mark and the activated state whether its data source is tracked. onAttachedToWindow starts the
 * binding. onServiceConnected takes the client from the binder, registers this view as the
 * callback for the data source and reads the current state. onLocationChanged runs off the main
 * thread and turns the mark on through post. Detaching removes the callback, drops the client and
 * unbinds, in that order.
 */
package com.solrafen.snappii.ui.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solrafen.snappii.config.controls.GeotrackingButton;
import com.solrafen.snappii.service.geotracking.ServiceCallback;
import com.solrafen.snappii.service.geotracking.TrackingClient;
import com.solrafen.snappii.service.geotracking.TrackingService;

/**
 * The geotracking button: bound to TrackingService while shown, it shows whether its datasource is
 * tracked (a check mark, and the activated state).
 */
public class SGeotrackingButtonView extends SCustomButtonView implements ServiceConnection, ServiceCallback {

    private final ImageView state;
    private String dataSourceId;
    /**
     * Non-null only between onServiceConnected and a detach or disconnect.
     */
    private TrackingClient client;

    public SGeotrackingButtonView(Context context) {
        super(context);
        state = new ImageView(context);
        addView(state, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.LEFT | Gravity.CENTER_VERTICAL));
        // The button starts unchecked until the service reports the real state.
        showTracked(false);
    }

    public static SGeotrackingButtonView createView(Context context, GeotrackingButton button) {
        SGeotrackingButtonView view = createView(new SGeotrackingButtonView(context), button);
        // Set right after creation, so the id is ready before the view is attached and the service
        // can connect.
        view.dataSourceId = String.valueOf(button.getDataSourceId());
        return view;
    }

    /** The service's client, null until bound. */
    public TrackingClient getClient() {
        return client;
    }

    public void showTracked(boolean tracked) {
        setActivated(tracked);
        state.setImageResource(tracked ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getContext().bindService(new Intent(getContext(), TrackingService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The callback is removed before unbinding, so the service no longer calls a detached
        // view.
        if (client != null) {
            client.removeCallback(this, dataSourceId);
            client = null;
        }
        getContext().unbindService(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Any other binder type is ignored, which leaves client null and the button unchecked.
        if (!(binder instanceof TrackingService.TrackingBinder)) {
            return;
        }
        client = ((TrackingService.TrackingBinder) binder).getService();
        client.addCallback(this, dataSourceId);
        showTracked(client.isTracked(dataSourceId));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        client = null;
        // Losing the service also clears the mark, since the state can no longer be read.
        showTracked(false);
    }

    /** Called on the service's thread: a recorded location means tracking is on. */
    @Override
    public void onLocationChanged(String dataSourceId, Location location) {
        // post moves the update onto the UI thread. Neither argument is read, so any location this
        // callback receives turns the mark on.
        post(new Runnable() {
            @Override
            public void run() {
                showTracked(true);
            }
        });
    }
}
