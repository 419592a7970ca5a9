/*
 * Gives AsyncHandler implementations a default onError that only logs the exception under this
 * class's name.
 */
package com.solrafen.snappii.common;

import android.util.Log;

import com.solrafen.snappii.interfaces.AsyncHandler;

public abstract class BaseAsyncHandler<T> implements AsyncHandler<T> {

    @Override
    public void onError(Exception e) {
        Log.e(BaseAsyncHandler.class.getSimpleName(), "Async call failed", e);
    }
}
