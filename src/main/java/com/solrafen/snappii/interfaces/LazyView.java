package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.values.SValue;

/**
 * A view whose value is only read on demand (e.g. before a submit).
 */
public interface LazyView {
    interface LazyValueCallback {
        void onValueReceived(SValue value);
    }

    void getLazyValue(LazyValueCallback callback);
}
