package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.config.controls.AbstractListInput;
import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.values.SValue;

/**
 * Base of the presenters of list inputs (an input whose value is picked from a list form): it
 * knows the input's id and the id of the form with the list.
 */
public abstract class BaseListPresenter<V extends SValue> {
    protected String controlId;
    protected String listControlId;

    public BaseListPresenter(AbstractListInput control) {
        controlId = control.getControlId();
        // The config registers the saved-card and the address lists under these ids.
        listControlId = controlId + (control instanceof CardInput ? "_card_list_container" : "_address_list");
    }
}
