/*
 * Reads the device location through Android's LocationManager, preferring GPS and falling back to
 * the network provider. singleUpdate asks for one fix per subscription and remembers it.
 * getLastLocation returns that remembered fix, or the device's last known one when none is
 * remembered yet. Missing permissions surface as SecurityException, which becomes an error to the
 * subscriber or a null location.
 */
package com.solrafen.snappii.application.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

/**
 * Device location through Android's LocationManager (GPS or network provider).
 */
public class LocationStrategy {

    private final LocationManager locationManager;
    /**
     * Volatile because singleUpdate writes it on the main looper while getLastLocation may read it
     * on another thread.
     */
    private volatile Location lastLocation;

    LocationStrategy(Context context) {
        // The system service can be null; getProvider then reports no provider.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Asks for the location permission; emits whether it is granted.
     */
    public Observable<Boolean> checkLocation(RxPermissionDispatcherActivity activity) {
        // Both fine and coarse permissions are requested together.
        return new RxPermissionDispatcher(activity).request(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Emits the next location fix of the best enabled provider, then completes.
     */
    public Observable<Location> singleUpdate() {
        // Observable.create is lazy: the provider is chosen and the request made again for each
        // subscriber, not when this method is called.
        return Observable.create(new Observable.OnSubscribe<Location>() {
            @SuppressLint("MissingPermission")
            @Override
            public void call(final Subscriber<? super Location> subscriber) {
                // Chosen at subscribe time, so enabling GPS between two subscriptions changes the
                // provider used.
                String provider = getProvider();
                if (provider == null) {
                    subscriber.onError(new IllegalStateException("No location provider is enabled"));
                    return;
                }
                final LocationListener listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // Remembered so getLastLocation returns this fix from now on.
                        lastLocation = location;
                        // The listener removes itself after the first fix, so the subscriber gets
                        // exactly one value and then completes.
                        locationManager.removeUpdates(this);
                        subscriber.onNext(location);
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };
                try {
                    // Callbacks run on the main looper, so onLocationChanged and the subscriber's
                    // onNext happen on the main thread.
                    locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
                    // Unsubscribing before a fix arrives removes the listener, so no callback
                    // reaches a subscriber that has gone away.
                    subscriber.add(Subscriptions.create(new Action0() {
                        @Override
                        public void call() {
                            locationManager.removeUpdates(listener);
                        }
                    }));
                } catch (SecurityException e) {
                    // Thrown when the location permission is missing; the subscriber gets it as an
                    // error.
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * The last fix known to this strategy or to the device, or null.
     */
    @SuppressLint("MissingPermission")
    public Location getLastLocation() {
        // Once a fix is remembered it is returned without asking the device again; only
        // singleUpdate replaces it.
        if (lastLocation == null) {
            String provider = getProvider();
            try {
                // With no enabled provider the result stays null, so the next call asks again.
                lastLocation = provider == null ? null : locationManager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                // Without permission null is returned and nothing is remembered.
                return null;
            }
        }
        return lastLocation;
    }

    /**
     * GPS wins when both are enabled. With only network enabled that provider is used, and with
     * neither, or with no LocationManager, the result is null.
     */
    private String getProvider() {
        if (locationManager == null) {
            return null;
        }
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        return null;
    }
}
