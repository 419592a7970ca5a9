package com.solrafen.snappii.application.live;

import android.content.Context;

import com.solrafen.snappii.application.AppInfo;
import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.network.NewSnappiiRequestor;

/**
 * The module of a customizable (owner-branded) app; its loader checks the owner's subscription.
 */
public class CustomizedAppModule extends LiveAppModule<AppInfo> {

    public CustomizedAppModule(Context context, NewSnappiiRequestor requestor, AppLoadRequest request) {
        super(context, requestor, request);
    }
}
