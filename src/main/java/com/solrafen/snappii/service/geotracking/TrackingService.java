/*
 * Location-tracking service that is both started by command intents and bound by clients.
 * onStartCommand turns START, STOP and CHECK actions into numbered messages, which run one at a
 * time on a private HandlerThread whose looper is also passed to the TrackingManager. Bound
 * clients get this instance through TrackingBinder and register callbacks for each data source ID,
 * which go straight to the manager. onStart and onStop move the service into and out of the
 * foreground with an ongoing notification.
 */
package com.solrafen.snappii.service.geotracking;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.solrafen.snappii.utils.Utils;
import com.the_mobile_app_shop.load_one_app.R;

public class TrackingService extends Service implements TrackingClient, TrackingManager.Listener {
    private static final String TAG = TrackingService.class.getName();

    private final IBinder trackingBinder = new TrackingBinder();

    private TrackingManager trackingManager;
    private volatile ServiceHandler serviceHandler;
    private volatile Looper looper;

    private Notification notification;

    @Override
    public void onCreate() {
        super.onCreate();
        // A private thread keeps the start and stop work off the main thread and runs commands in
        // the order they arrive.
        HandlerThread thread = new HandlerThread(TAG + "_TrackingServiceHandlerThread");
        thread.start();
        looper = thread.getLooper();
        serviceHandler = new ServiceHandler(looper);

        // The manager gets the same looper that the command handler uses.
        trackingManager = new TrackingManager(getApplicationContext(), looper);
        trackingManager.addListener(this);

        Log.d(TAG, "Service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Log.d(TAG, "onStartCommand");
            String action = intent.getAction();
            // Zero means no command to send; 100, 200 and 300 must match the codes that
            // ServiceHandler tests.
            int command = 0;
            Object object = null;
            if ("com.solrafen.snappii.ACTION.STOP".equals(action)) {
                if (intent.hasExtra("DATA_SOURCE_ID")) {
                    command = 200;
                    object = intent.getStringExtra("DATA_SOURCE_ID");
                } else {
                    Log.e(TAG, "Can't has dataSourceId");
                }
            } else if ("com.solrafen.snappii.ACTION.START".equals(action)) {
                if (TrackingSession.hasResult(intent)) {
                    command = 100;
                    object = TrackingSession.extractResult(intent);
                } else {
                    Log.e(TAG, "Can't has TrackingSession");
                }
            } else if ("com.solrafen.snappii.ACTION.CHECK".equals(action)) {
                command = 300;
            }
            if (command != 0) {
                Message msg = serviceHandler.obtainMessage();
                msg.what = command;
                msg.arg1 = startId;
                msg.obj = object;
                serviceHandler.sendMessage(msg);
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service just
        // to redeliver a null intent.
        return START_NOT_STICKY;
    }

    private void startCommand(TrackingSession trackingSession) {
        // Tracking starts if either fine or coarse location permission is granted; the request is
        // dropped with a log only when both are missing.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission denied.");
        } else {
            trackingManager.start(trackingSession);
        }
    }

    private void stopCommand(String dataSourceId) {
        trackingManager.stop(dataSourceId);
    }

    private void checkCommand() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return trackingBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(TAG, "onRebind");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Queued commands are removed and the looper is stopped before the manager is torn down.
        serviceHandler.removeCallbacksAndMessages(null);
        looper.quit();
        trackingManager.removeListener();
        trackingManager.destroy();
        this.stopForeground(true);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d(TAG, "onTrimMemory");
        super.onTrimMemory(level);
    }

    /*
     * Implementation of TrackingClient
     * */

    @Override
    public boolean isTracked(String dataSourceId) {
        // These client calls go straight to the manager on the caller's thread, not through the
        // command handler.
        return trackingManager.isTracked(dataSourceId);
    }

    @Override
    public void addCallback(ServiceCallback callback, String dataSourceId) {
        trackingManager.addCallback(dataSourceId, callback);
    }

    @Override
    public void removeCallback(ServiceCallback callback, String dataSourceId) {
        trackingManager.removeCallback(dataSourceId, callback);
    }

    @Override
    public void onStart() {
        showNotification();
    }

    @Override
    public void onStop() {
        stopForeground(true);
        notification = null;
    }

    private void showNotification() {
        // The null guard keeps repeated onStart calls to one foreground notification; onStop
        // resets it to null so the next start builds a fresh one.
        if (notification == null) {
            String appPackageName = getApplicationContext().getPackageName();
            CharSequence appName = Utils.getApplicationName(this, appPackageName);
            String text = Utils.getLocalString("geotrackingIsTurnedOn", "Geotracking is turned on");
            notification = new Notification.Builder(this).setContentTitle(appName).setContentText(text).setSmallIcon(R.drawable.notification_icon).build();
            // This assignment replaces any flags the builder set, leaving only the ongoing flag.
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            // Uses foreground ID 248; stopForeground(true) in onStop and onDestroy removes this
            // notification.
            startForeground(248, notification);
        }
    }

    /**
     * Handler of the commands sent from onStartCommand.
     */
    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The casts rely on onStartCommand pairing 100 with a TrackingSession and 200 with a
            // String data source ID.
            if (msg.what == 100) {
                startCommand((TrackingSession) msg.obj);
            } else if (msg.what == 200) {
                stopCommand((String) msg.obj);
            } else if (msg.what == 300) {
                checkCommand();
            } else {
                Log.e(TAG, "Unknown command: " + msg.what);
            }
        }
    }

    /**
     * Binder returned to bound clients; gives direct access to this service.
     */
    public class TrackingBinder extends Binder {
        public TrackingClient getService() {
            // Return this instance so clients can call public methods
            return TrackingService.this;
        }
    }
}
