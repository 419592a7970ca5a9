/*
 * Asks every view that is a LazyView for its value asynchronously, adds each non-null value to the
 * form value, and runs done once the last answer arrives. With no lazy views, done runs at once,
 * before process returns.
 */
package com.solrafen.snappii.utils;

import com.solrafen.snappii.interfaces.LazyView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Collects the values of lazy views into a form value, then runs the callback once.
 */
public class LazyViewsProcessor {

    public static void process(List<SView> views, final SFormValue formValue, final Runnable done) {
        List<LazyView> lazyViews = new ArrayList<>();
        for (SView view : views) {
            if (view instanceof LazyView) {
                lazyViews.add((LazyView) view);
            }
        }
        if (lazyViews.isEmpty()) {
            if (done != null) {
                done.run();
            }
            return;
        }
        // Holds one count per lazy view, so done runs only after each has called back once, in any
        // order and on any thread.
        final AtomicInteger pending = new AtomicInteger(lazyViews.size());
        for (LazyView lazyView : lazyViews) {
            lazyView.getLazyValue(new LazyView.LazyValueCallback() {
                @Override
                public void onValueReceived(SValue value) {
                    if (value != null) {
                        // Locking on formValue keeps answers that arrive together from adding to
                        // it at the same time.
                        synchronized (formValue) {
                            formValue.addControlValue(value);
                        }
                    }
                    if (pending.decrementAndGet() == 0 && done != null) {
                        done.run();
                    }
                }
            });
        }
    }
}
