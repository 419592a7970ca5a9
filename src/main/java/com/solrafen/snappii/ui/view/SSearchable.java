/*
 * Views that take an SBaseListView.SearchListener implement this single setter.
 */
package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.ui.view.advanced.list.view.SBaseListView;

public interface SSearchable {
    void setSearchListener(SBaseListView.SearchListener listener);
}
