/*
 * Runs the inherited form button action only after the boot-completed and wake-lock permissions
 * are granted; otherwise it shows a permission error toast.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.Manifest;
import android.content.Context;
import android.widget.Toast;

import com.solrafen.snappii.values.SFormValue;
import com.the_mobile_app_shop.load_one_app.R;

import rx.functions.Action1;

import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class RemindersClickListener extends SFormButtonClick {
    public static final String TAG = RemindersClickListener.class.getSimpleName();

    private final Context context;

    public RemindersClickListener(Context context, String controlId, SFormValue parentFormValue) {
        super(controlId, parentFormValue);
        this.context = context;
    }


    @Override
    public void execute() {
        // The context must be an RxPermissionDispatcherActivity, because the dispatcher is built
        // from it by a cast.
        RxPermissionDispatcher rpd = new RxPermissionDispatcher((RxPermissionDispatcherActivity) context);

        rpd.request(Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.WAKE_LOCK)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean isGranted) {
                        if (!isGranted) {
                            Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                        } else {
                            // Calls SFormButtonClick's execute, which works with the control id
                            // and parent form value given to the constructor.
                            RemindersClickListener.super.execute();
                        }
                    }
                });
    }

}
