/*
 * Opens a login or sign-up form in a settings container when a broadcast names a control that the
 * app config resolves to a LoginControl; broadcasts for any other control are ignored. Unlike
 * plain form navigation, each swap is added to the back stack, so pressing back restores the
 * previous settings screen. The activity is held weakly and skipped once it is gone or finishing.
 */
package com.solrafen.snappii.broadcastreceiver;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.LoginControl;
import com.solrafen.snappii.ui.fragments.CustomLoginSignupFormFragment;
import com.the_mobile_app_shop.load_one_app.R;

import java.lang.ref.WeakReference;

public class SettingsBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = SettingsBroadcastReceiver.class.getName();

    /**
     * Fixed by the constructor; every form this receiver opens is placed in this container.
     */
    private int containerId;
    private WeakReference<Activity> fragmentActivityRef;

    public SettingsBroadcastReceiver(Activity fragmentActivity, int containerId) {
        this.containerId = containerId;
        fragmentActivityRef = new WeakReference<>(fragmentActivity);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String controlId = intent.getStringExtra("controlId");
        // A control of any other type, or no control found, leaves the screen unchanged.
        if (SnappiiApplication.getConfig().getControlById(controlId) instanceof LoginControl) {
            Fragment fragment = CustomLoginSignupFormFragment.create(controlId);

            if (fragmentActivityRef.get() != null) {
                Activity fragmentActivity = fragmentActivityRef.get();
                if (!fragmentActivity.isFinishing()) {
                    try {
                        FragmentManager manager = fragmentActivityRef.get().getFragmentManager();
                        // The back stack entry is named after the class of the fragment now tagged
                        // "settingsFragment", or after the new fragment's class when nothing
                        // carries that tag yet, as on the first open.
                        Fragment oldFragment = manager.findFragmentByTag("settingsFragment");
                        String name;
                        if (oldFragment != null) {
                            name = oldFragment.getClass().getName();
                        } else {
                            name = fragment.getClass().getName();
                        }
                        FragmentTransaction ft = manager.beginTransaction();
                        ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
                        ft.addToBackStack(name);
                        // Reusing the tag lets the next broadcast find this fragment as the one
                        // being replaced.
                        ft.replace(containerId, fragment, "settingsFragment");
                        ft.commit();
                    } catch (Exception e) {
                        // Exceptions from the transaction are logged so that a late broadcast does
                        // not crash the app.
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }
    }

}
