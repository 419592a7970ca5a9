/*
 * Turns a navigation broadcast into a form swap: the intent's extras are copied, under new key
 * names, into the argument bundle of a new FormFragment, and that fragment replaces whatever is in
 * the container named by the intent. The slide animation is chosen by the navigation direction.
 * The activity is held weakly and checked first, so a broadcast that arrives after the activity is
 * gone or finishing changes nothing. A sticky FormStackChanged event is posted just before the
 * fragment transaction starts.
 */
package com.solrafen.snappii.broadcastreceiver;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.ui.fragments.FormFragment;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.values.SFormValue;
import com.the_mobile_app_shop.load_one_app.R;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;

public class NavigationBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = FormFragment.class.getName();
    /**
     * Weak so the registered receiver does not keep the activity alive; onReceive checks it for
     * null before each use.
     */
    private WeakReference<Activity> fragmentActivityRef;

    public NavigationBroadcastReceiver(Activity fragmentActivity) {
        fragmentActivityRef = new WeakReference<>(fragmentActivity);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // getIntExtra falls back to 0, so an intent without a container id is ignored entirely.
        int containerId = intent.getIntExtra("containerId", 0);
        if (containerId != 0) {
            String controlId = intent.getStringExtra("controlId");
            // A missing direction reads as 0, which takes the default forward animation in the
            // switch below.
            int direction = intent.getIntExtra("navigationDirection", 0);

            FormManager.NavigationAction actionFrom = (FormManager.NavigationAction) intent.getSerializableExtra("navigation_action_from");
            FormManager.NavigationAction actionTo = (FormManager.NavigationAction) intent.getSerializableExtra("navigation_action_to");

            // The extras are renamed for the fragment: "navigation_action_from" becomes
            // "action_from" and "navigation_action_to" becomes "action_to".
            Fragment fragment = new FormFragment();
            Bundle bundle = new Bundle();
            bundle.putString("controlId", controlId);
            bundle.putSerializable("action_from", actionFrom);
            bundle.putSerializable("action_to", actionTo);
            bundle.putInt("navigationDirection", direction);

            // The returned start extras travel only together with a result value, so
            // "return_start_extras" on an intent without "resultValue" is dropped.
            if (intent.hasExtra("resultValue")) {
                SFormValue resultValue = (SFormValue) intent.getSerializableExtra("resultValue");
                bundle.putSerializable("formResult", resultValue);
                if (intent.hasExtra("return_start_extras")) {
                    Bundle callArguments = intent.getBundleExtra("return_start_extras");
                    bundle.putBundle("returned_start_arguments", callArguments);
                }
            }

            if (intent.hasExtra("start_extras")) {
                Bundle startArguments = intent.getBundleExtra("start_extras");
                bundle.putBundle("start_arguments", startArguments);
            }

            fragment.setArguments(bundle);

            if (fragmentActivityRef.get() != null) {
                Activity fragmentActivity = fragmentActivityRef.get();
                if (!fragmentActivity.isFinishing()) {
                    // Sticky, so a subscriber that registers later still receives the latest stack
                    // change; the event is posted even if the transaction below then throws.
                    EventBus.getDefault().postSticky(new BusMessages.FormStackChanged());
                    try {
                        FragmentManager manager = fragmentActivityRef.get().getFragmentManager();
                        FragmentTransaction ft = manager.beginTransaction();
                        // A value of 1 slides the new form in from the right, -1 slides it in from
                        // the left, and any other value, including the default 0, behaves like 1.
                        switch (direction) {
                            case 1:
                                ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
                                break;
                            case -1:
                                ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
                                break;
                            default:
                                ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
                                break;
                        }
                        // Not added to the back stack, so the replaced form is discarded rather
                        // than kept for back navigation.
                        ft.replace(containerId, fragment, "mainFragment");
                        ft.commit();
                    } catch (Exception e) {
                        // An exception from building or committing the transaction, such as
                        // committing after the activity's state was saved, is logged instead of
                        // crashing the receiver.
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }
    }
}
