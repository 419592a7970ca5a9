/*
 * Action bar presenter that keeps all of `BaseActionBarPresenter`'s behaviour and only supplies
 * `main_menu` as its menu resource.
 */
package com.solrafen.snappii.application;

import com.the_mobile_app_shop.load_one_app.R;

public class DefaultActionBarPresenter extends BaseActionBarPresenter {
    private static final String TAG = DefaultActionBarPresenter.class.getSimpleName();

    public DefaultActionBarPresenter() {
    }

    @Override
    public int getMenu() {
        return R.menu.main_menu;
    }
}
