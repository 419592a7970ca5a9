/*
 * Holds one-element drawable state sets built from the app's custom required and enabled state
 * attributes.
 */
package com.solrafen.snappii.ui.view;

import com.the_mobile_app_shop.load_one_app.R;

public class CustomViewStates {

    public static final int[] REQUIRED_STATE_SET = { R.attr.state_is_required };
    public static final int[] ENABLE_VIEW_STATE_SET ={R.attr.state_enabled};
}
