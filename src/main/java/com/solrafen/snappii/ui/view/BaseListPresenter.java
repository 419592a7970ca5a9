package com.solrafen.snappii.ui.view;

import android.os.Bundle;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AbstractListInput;
import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.values.SFormValue;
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

    /** Opens the list form; the record tapped there comes back to this input as the action's result. */
    protected void showList(FormManager.NavigationAction action) {
        Bundle arguments = new Bundle();
        arguments.putString("table_id", controlId);
        SnappiiApplication.getFormManager().pushFormForResult(new SFormValue(listControlId), action, arguments);
    }
}
