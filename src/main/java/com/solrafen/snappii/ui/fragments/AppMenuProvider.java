package com.solrafen.snappii.ui.fragments;

import com.solrafen.snappii.ui.CustomMenuItem;

import java.util.List;

/**
 * The action-bar menu a form adds its own items to.
 */
public interface AppMenuProvider {
    void clearAllCustomMenuItems();

    void addCustomMenuItem(CustomMenuItem item);

    void addCustomMenuItems(List<CustomMenuItem> items);
}
