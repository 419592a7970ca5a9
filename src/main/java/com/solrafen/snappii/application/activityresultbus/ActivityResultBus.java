package com.solrafen.snappii.application.activityresultbus;

import android.content.Intent;
import android.util.SparseArray;

import com.solrafen.snappii.ui.view.SBundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries the result of an activity a control started back to that control. The control takes a
 * request code for its SBundle; the host activity hands every result to onActivityResult; the
 * form on screen (the listener) receives the filled bundles, at once or when it registers.
 */
public class ActivityResultBus {
    /** Request codes must fit in 16 bits; the low ones are left to the activity itself. */
    private static final int FIRST_CODE = 0x1000;
    private static final int LAST_CODE = 0xffff;

    public interface Listener {
        void onActivityResults(List<SBundle> results);
    }

    private static final ActivityResultBus instance = new ActivityResultBus();

    private final SparseArray<SBundle> waiting = new SparseArray<>();
    private final List<SBundle> pending = new ArrayList<>();
    private int nextCode = FIRST_CODE;
    private Listener listener;

    public static ActivityResultBus getInstance() {
        return instance;
    }

    public synchronized int generateRequestCode(SBundle bundle) {
        int code = nextCode;
        nextCode = nextCode == LAST_CODE ? FIRST_CODE : nextCode + 1;
        waiting.put(code, bundle);
        return code;
    }

    /**
     * @return false when the request code is not one of the bus's
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        List<SBundle> results;
        Listener target;
        synchronized (this) {
            SBundle bundle = waiting.get(requestCode);
            if (bundle == null) {
                return false;
            }
            waiting.remove(requestCode);
            bundle.setResultCode(resultCode);
            bundle.setData(data);
            pending.add(bundle);
            if (listener == null) {
                return true;
            }
            target = listener;
            results = takePending();
        }
        target.onActivityResults(results);
        return true;
    }

    /**
     * Results that came while no listener was registered go to the new one now.
     */
    public void setListener(Listener listener) {
        List<SBundle> results;
        synchronized (this) {
            this.listener = listener;
            if (listener == null || pending.isEmpty()) {
                return;
            }
            results = takePending();
        }
        listener.onActivityResults(results);
    }

    private List<SBundle> takePending() {
        List<SBundle> results = new ArrayList<>(pending);
        pending.clear();
        return results;
    }
}
