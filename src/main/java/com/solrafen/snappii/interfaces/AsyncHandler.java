/*
 * Callback receiving either the result of asynchronous work or its exception.
 */
package com.solrafen.snappii.interfaces;

public interface AsyncHandler<T> {
    void onSuccess(T result);

    void onError(Exception e);
}
