package com.solrafen.snappii.ui.view.form;

import android.database.Observable;

import com.solrafen.snappii.values.SValue;

/**
 * Passes a form's value, enable and visibility changes on to its registered containers.
 */
public class ContainerDataObservable extends Observable<ContainerDataObserver> {

    public void notifyValueChanged(SValue value) {
        synchronized (mObservers) {
            for (ContainerDataObserver observer : mObservers) {
                observer.notifyValueChanged(value);
            }
        }
    }

    public void notifyEnableChanged(String controlId, boolean isEnable) {
        synchronized (mObservers) {
            for (ContainerDataObserver observer : mObservers) {
                observer.notifyEnableChanged(controlId, isEnable);
            }
        }
    }

    public void notifyVisibleChanged(String controlId, boolean isVisible) {
        synchronized (mObservers) {
            for (ContainerDataObserver observer : mObservers) {
                observer.notifyVisibleChanged(controlId, isVisible);
            }
        }
    }

    @Override
    public void registerObserver(ContainerDataObserver observer) {
        // A container re-created with its page registers again: keep one entry per observer.
        synchronized (mObservers) {
            if (mObservers.contains(observer)) {
                return;
            }
        }
        super.registerObserver(observer);
    }
}
