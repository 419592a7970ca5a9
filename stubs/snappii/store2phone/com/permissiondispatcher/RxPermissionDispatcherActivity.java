// Replacement for the permission-dispatcher library: an activity that hands permission answers to the dispatcher.
package snappii.store2phone.com.permissiondispatcher;

import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;

public class RxPermissionDispatcherActivity extends AppCompatActivity {

    interface PermissionsCallback {
        void onResult(String[] permissions, int[] grantResults);
    }

    private final SparseArray<PermissionsCallback> callbacks = new SparseArray<>();
    private int nextRequestCode = 1;

    int registerCallback(PermissionsCallback callback) {
        int requestCode = nextRequestCode++ & 0xff;
        callbacks.put(requestCode, callback);
        return requestCode;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionsCallback callback = callbacks.get(requestCode);
        if (callback != null) {
            callbacks.remove(requestCode);
            callback.onResult(permissions, grantResults);
        }
    }
}
