/*
 * Shows a form the way FormFragment does, but always with a new empty value rather than the form
 * manager's current one. It listens on the event bus while started. When a user-info change
 * carries a real signed-in user, it pops its own back-stack entry, or closes the activity when
 * there is none.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.Activity;
import android.os.Bundle;

import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.values.SFormValue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A login or sign-up form shown inside Settings, outside the tabs' form stacks. Once the user
 * has signed in, Settings goes back to the screen before it.
 */
public class CustomLoginSignupFormFragment extends FormFragment {

    public static CustomLoginSignupFormFragment create(String controlId) {
        CustomLoginSignupFormFragment fragment = new CustomLoginSignupFormFragment();
        Bundle args = new Bundle();
        args.putString("controlId", controlId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected SFormValue getFormValue(String controlId) {
        return new SFormValue(controlId);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so a sign-in that completes while the
        // fragment is stopped is not seen here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChanged(BusMessages.UserInfoChanged message) {
        Activity activity = getActivity();
        // No activity means the fragment is detached. A null or empty user is a sign-out, not a
        // sign-in, so nothing closes.
        if (activity == null || message.loginInfo == null || message.loginInfo.equals(UserLoginInfo.EMPTY_USER)) {
            return;
        }
        // With no back-stack entry this form is the screen's first content, so finishing the
        // activity is the way back.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            activity.finish();
        }
    }
}
