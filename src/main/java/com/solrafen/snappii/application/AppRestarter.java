package com.solrafen.snappii.application;

import android.content.Context;
import android.content.Intent;

public interface AppRestarter {

    /**
     * The intent that starts the app anew with the given request.
     */
    Intent forceStart(Context context, AppLoadRequest request);
}
