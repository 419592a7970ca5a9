/*
 * Hosts the settings list in a FrameLayout built in code. While started, it listens for the
 * ACTION_OPEN_CONTROL broadcast, which SettingsListFragment.login sends when the config names a
 * default login form; SettingsBroadcastReceiver is given the container's id. The fragment rebuilds
 * its rows from the signed-in state on every resume and after each login or logout callback. Form
 * submit results reach submitResultsHandler, which is registered on the default EventBus between
 * onStart and onStop. Activity results go to ActivityResultBus first.
 */
package com.solrafen.snappii.ui.activities.settings;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.broadcastreceiver.SettingsBroadcastReceiver;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.interfaces.LogoutListener;
import com.solrafen.snappii.ui.activities.FormSubmitResultsHandler;
import com.solrafen.snappii.ui.fragments.LoginFragment;
import com.solrafen.snappii.ui.fragments.UpdateUserFragment;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

/**
 * The Settings screen of the menu: sign in (the app's login form opens here, through
 * SettingsBroadcastReceiver), or, when signed in, edit the profile and sign out.
 */
public class SettingsActivity extends RxPermissionDispatcherActivity {
    /** Broadcast with a "controlId" extra: show that login or sign-up form in Settings. */
    public static final String ACTION_OPEN_CONTROL = "com.solrafen.snappii.SETTINGS_OPEN_CONTROL";

    /**
     * Created in onCreate with the container's id, registered in onStart and unregistered in
     * onStop, so it receives broadcasts only while the activity is started.
     */
    private SettingsBroadcastReceiver receiver;
    /** Shows the answers of the submits of the forms opened here while Settings is in front. */
    private final FormSubmitResultsHandler submitResultsHandler = new FormSubmitResultsHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(Utils.getLocalString("settingsButton", "Settings"));
        FrameLayout container = new FrameLayout(this);
        // A generated id lets the fragment transaction and the receiver address the container
        // without a layout resource.
        container.setId(View.generateViewId());
        setContentView(container);
        receiver = new SettingsBroadcastReceiver(this, container.getId());
        // The list is added only on first creation; after a recreation the fragment manager
        // restores its fragments, and adding another here would stack a second list.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(container.getId(), new SettingsListFragment()).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(ACTION_OPEN_CONTROL);
        // On Android 13 (TIRAMISU) and later the receiver is registered as not exported, so only
        // this app's broadcasts reach it. The package set in login matches this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        EventBus.getDefault().register(submitResultsHandler);
    }

    @Override
    protected void onStop() {
        // Mirrors onStart so that each register has exactly one unregister; unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        unregisterReceiver(receiver);
        EventBus.getDefault().unregister(submitResultsHandler);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ActivityResultBus is asked first, and only a result it does not take (it returns false)
        // reaches the superclass.
        if (!ActivityResultBus.getInstance().onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The list of settings; it is rebuilt whenever the user signs in or out.
     */
    public static class SettingsListFragment extends Fragment {
        /**
         * Created in onCreateView and used by refresh, which runs from onResume, after the view
         * exists.
         */
        private ListView listView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            listView = new ListView(getActivity());
            return listView;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Rebuilding on every resume picks up a sign-in or sign-out made elsewhere, for
            // example through a login form opened by broadcast.
            refresh();
        }

        private void refresh() {
            UserLoginInfo user = SnappiiApplication.getInstance().getUserInfo();
            // A null user and EMPTY_USER both count as signed out.
            final boolean loggedIn = user != null && !user.equals(UserLoginInfo.EMPTY_USER);
            List<String> items = new ArrayList<>();
            // Row order matters: when signed in, the click handler below treats position 0 as Edit
            // profile and any other position as Logout.
            if (loggedIn) {
                items.add(Utils.getLocalString("updateProfileButton", "Edit profile"));
                items.add(Utils.getLocalString("logoutButton", "Logout"));
            } else {
                items.add(Utils.getLocalString("loginButton", "Login"));
            }
            listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, items));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // loggedIn is the value captured when this listener was built; each refresh
                    // replaces both the adapter and the listener, so the two stay in step.
                    if (!loggedIn) {
                        login();
                    } else if (position == 0) {
                        new UpdateUserFragment().show(getFragmentManager(), "update_user_fragment");
                    } else {
                        // After the user confirms, the callback rebuilds the list from whatever
                        // user info the application then holds.
                        LoginUtils.logoutConfirmation(getActivity(), new LogoutListener() {
                            @Override
                            public void onLogout() {
                                refresh();
                            }
                        });
                    }
                }
            });
        }

        private void login() {
            Config config = SnappiiApplication.getConfig();
            // A configured default login form takes precedence over the built-in LoginFragment.
            // The broadcast goes to the enclosing SettingsActivity, whose receiver is registered
            // while the activity is started.
            if (StringUtils.isNotBlank(config.getDefaultLoginFormId())) {
                Intent intent = new Intent(ACTION_OPEN_CONTROL);
                // setPackage limits delivery to this app's package, matching the not-exported
                // receiver.
                intent.setPackage(getActivity().getPackageName());
                intent.putExtra("controlId", config.getDefaultLoginFormId());
                getActivity().sendBroadcast(intent);
            } else {
                LoginFragment loginFragment = new LoginFragment();
                // The dialog reports sign-in through this listener, so the list switches to the
                // signed-in rows at once.
                loginFragment.setLoginListener(new LoginListener() {
                    @Override
                    public void onLogin(UserLoginInfo userInfo) {
                        refresh();
                    }
                });
                loginFragment.show(getFragmentManager(), "user_info_fragment");
            }
        }
    }
}
