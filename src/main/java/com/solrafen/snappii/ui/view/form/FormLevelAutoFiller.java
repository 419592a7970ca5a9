/*
 * Gathers the controls of every page of a form, then asks each server-filtered control for its
 * filter values under the form's key. Only filters whose id names a control of the form are kept.
 * Each one becomes a copy of the filter value under that id, and an id is filled at most once
 * across all controls.
 */
package com.solrafen.snappii.ui.view.form;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Values a whole form starts with: the filter values its server-filtered controls hold under the
 * form's key, given to the inputs of the same id.
 */
public class FormLevelAutoFiller {
    private String key;

    public void setKey(String key) {
        this.key = key;
    }

    public List<SValue> getAutoFillValues(Control form) {
        List<Control> controls = new ArrayList<>();
        if (form != null && form.getPages() != null) {
            for (SnappiiPage page : form.getPages()) {
                controls.addAll(page.getControls());
            }
        }
        // Ids of the form's controls; a filter is used only when its id is still in this set.
        Set<String> ids = new HashSet<>();
        for (Control control : controls) {
            ids.add(control.getControlId());
        }
        List<SValue> values = new ArrayList<>();
        for (Control control : controls) {
            if (control instanceof ServerFilteredControl) {
                Map<String, SValue> filters = ((ServerFilteredControl) control).getFilterValues(key);
                // The saved-card list keeps no filters (null).
                if (filters == null) {
                    continue;
                }
                for (Map.Entry<String, SValue> filter : filters.entrySet()) {
                    // Removing the id means the first control to filter an id wins. If two list
                    // controls both filter "city", only the first one's value is used, and a
                    // filter for an id that is not on the form is dropped.
                    if (filter.getValue() != null && ids.remove(filter.getKey())) {
                        // The value is cloned under the input's id, so the filter's own value
                        // object is not handed out.
                        values.add(filter.getValue().clone(filter.getKey()));
                    }
                }
            }
        }
        return values;
    }
}
