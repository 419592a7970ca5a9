/*
 * Toggles location tracking for one geotracking button by sending start or stop commands to the
 * tracking service. It keeps the button view's on/off display in step with each command. The view
 * supplies the bound tracking client, which is asked whether the button's data source is already
 * tracked. The command intents are built by command and started as services on the given context.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.snappii.application.location.LocationProvider;
import com.solrafen.snappii.config.controls.GeotrackingButton;
import com.solrafen.snappii.service.geotracking.TrackingClient;
import com.solrafen.snappii.service.geotracking.TrackingService;
import com.solrafen.snappii.service.geotracking.TrackingSession;
import com.solrafen.snappii.ui.view.SGeotrackingButtonView;
import com.the_mobile_app_shop.load_one_app.R;

import rx.functions.Action1;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

/**
 * Stops the tracking of the button's datasource when it is on; otherwise asks for the location
 * permission and starts it.
 */
public class GeotrackingClickListener implements Executor {
    private static final String TAG = GeotrackingClickListener.class.getSimpleName();

    private final Context context;
    private final GeotrackingButton button;
    private final SGeotrackingButtonView view;

    public GeotrackingClickListener(Context context, GeotrackingButton button, SGeotrackingButtonView view) {
        this.context = context;
        this.button = button;
        this.view = view;
    }

    @Override
    public void execute() {
        TrackingClient client = view.getClient();
        // The id is turned into text because the client check and the stop extra both take a
        // string; e.g. id 42 becomes "42".
        final String dataSourceId = String.valueOf(button.getDataSourceId());
        // Until the view has a bound client, a tap only logs a warning, so nothing is started or
        // stopped.
        if (client == null) {
            Log.w(TAG, "Tracking service not bound yet");
        } else if (client.isTracked(dataSourceId)) {
            // Stop needs only the data source id, and the view is switched off right away without
            // waiting for the service.
            context.startService(command("STOP").putExtra("DATA_SOURCE_ID", dataSourceId));
            view.showTracked(false);
        } else {
            // The context must be an RxPermissionDispatcherActivity or this cast throws; tracking
            // starts only after the permission check emits true.
            LocationProvider.getStrategy().checkLocation((RxPermissionDispatcherActivity) context).subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean granted) {
                    if (!granted) {
                        Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The start command carries a session built by the button under
                    // TrackingSession.EXTRA, and the view shows tracking on only after the command
                    // is sent.
                    context.startService(command("START").putExtra(TrackingSession.EXTRA, button.createSession()));
                    view.showTracked(true);
                }
            });
        }
    }

    /**
     * Action names are a fixed prefix plus the given word; e.g. "START" gives
     * com.solrafen.snappii.ACTION.START.
     */
    private Intent command(String action) {
        return new Intent(context, TrackingService.class).setAction("com.solrafen.snappii.ACTION." + action);
    }
}
