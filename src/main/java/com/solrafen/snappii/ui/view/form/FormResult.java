package com.solrafen.snappii.ui.view.form;

import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.values.SFormValue;

import java.io.Serializable;

/**
 * What a form opened for a result hands back to the form that opened it.
 */
@SuppressWarnings("serial")
public class FormResult implements Serializable {
    public FormManager.NavigationAction resultNavigationAction;
    public SFormValue resultValue;
    /**
     * The table (or address/card input) the result goes to.
     */
    public String tableId;
    /**
     * The row to replace; -1 appends.
     */
    public Integer position;
    public String parentControlId;
}
