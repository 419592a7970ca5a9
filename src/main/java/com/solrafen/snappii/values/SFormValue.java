/*
 * Holds a form's data as a list of child values, which may themselves be forms, plus an add or
 * edit mode, a datasource item and a parent control id. Values are keyed by control id: adding one
 * first removes any value with that id anywhere in the tree, then appends it at this level.
 * Lookups can search nested forms, and toString joins the visible input texts into one summary
 * line. Cloning deep-copies the child values but shares the datasource item.
 */
package com.solrafen.snappii.values;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.StateBundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * This class represents form data.
 *
 */
public class SFormValue extends SValue implements Serializable {

    public static final int MODE_DEFAULT = 0;

    public static final int MODE_ADD = 1;

    public static final int MODE_EDIT = 2;

    private static final long serialVersionUID = 248234512345L;

    private int mode = MODE_DEFAULT;

    private DatasourceItem datasourceItem = DatasourceItem.createEmpty();

    private String parentControlId = "";

    private final List<SValue> values = new ArrayList<SValue>();

    /**
     * Transient, so Java serialization leaves it out, and copyTo does not carry it to clones.
     */
    private transient StateBundle stateBundle;
    
    public SFormValue(String controlId) {
        super(controlId);
    }
    
    protected final void copyTo(SFormValue other) {
        super.copyTo(other);

        other.mode = this.mode;

        other.values.clear();
        for (SValue v : this.values) {
            // Each child is cloned under its own id, so the clone's values can change without
            // touching this form's.
            other.values.add(v.clone(v.getControlId()));
        }

        other.datasourceItem = this.datasourceItem;
        other.parentControlId = this.parentControlId;
    }

    public SFormValue() {
        this("");
    }

    /**
     * Returns true if list has value with given id
     */
    public boolean containsValueForControl(String controlId) {
        boolean hasValue = false;

        for (SValue v : this.values) {
            // Searches nested forms at any depth and stops at the first hit.
            if (controlId.equals(v.getControlId())
                    || ((v instanceof SFormValue) && ((SFormValue) v).containsValueForControl(controlId))) {
                hasValue = true;
                break;
            }
        }

        return hasValue;
    }

    public void addControlValue(SValue sValue) {
        if (sValue != null) {
            synchronized (this.values) {
                String controlId = sValue.getControlId();
                // Removal also reaches into nested forms, so a value whose id lives in a child
                // form is taken out there and the new one lands at this level.
                removeValueByControlId(controlId);
                this.values.add(sValue);
            }
        }
    }

    public void addControlValues(Collection<SValue> values) {
        for (SValue value : values) {
            addControlValue(value);
        }
    }

    public List<SValue> getValues() {
        return values;
    }

    public DatasourceItem getDatasourceItem() {
        return datasourceItem;
    }

    public void setDatasourceItem(DatasourceItem datasourceItem) {
        this.datasourceItem = datasourceItem;
    }

    public SValue getValueByControlId(String controlId) {
        return getValueByControlId(controlId, false);
    }

    public SValue getValueByControlId(String controlId, boolean recursive) {
        SValue resultValue = null;

        synchronized (this.values) {
            // Without recursive only this level is checked; with it, nested forms are searched in
            // list order and the first match at any depth is returned, or null.
            for (SValue v : this.values) {
                if (controlId.equals(v.getControlId())) {
                    resultValue = v;
                } else if (recursive && (v instanceof SFormValue)) {
                    resultValue = ((SFormValue)v).getValueByControlId(controlId, true);
                }

                if (resultValue != null) {
                    break;
                }
            }
        }

        return resultValue;
    }

    public SValue removeValueByControlId(String controlId) {
        SValue resultValue = null;

        Iterator<SValue> iterator = this.values.iterator();

        while (iterator.hasNext()) {
            SValue v = iterator.next();
            if (controlId.equals(v.getControlId())) {
                iterator.remove();
                resultValue = v;
            } else if (v instanceof SFormValue) {
                // A nested form's result ends the loop only if it removed something; otherwise
                // resultValue stays null and the search goes on.
                resultValue = ((SFormValue)v).removeValueByControlId(controlId);
            }

            if (resultValue != null) {
                break;
            }
        }

        return resultValue;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public SFormValue clone(String newControlId) {
        SFormValue cloned = new SFormValue();

        copyTo(cloned);

        cloned.setControlId(newControlId);

        return cloned;
    }

    @Override
    public String toString() {
        String s = "";

        // With no config loaded the summary is empty.
        Config config = SnappiiApplication.getConfig();
        if (config != null) {
            StringBuilder textBuilder = new StringBuilder();

            for (SValue value : getValues()) {
                // Only non-empty, enabled values with non-blank text whose config control is a
                // FormInput are joined.
                if (!value.isEmpty() && value.isEnabled() && StringUtils.isNotBlank(value.getTextValue())) {
                    Control control = config.getControlById(value.getControlId());

                    if (control instanceof FormInput) {
                        textBuilder.append(value.getTextValue());
                        textBuilder.append(", ");
                    }
                }
            }

            // Drops the trailing ", ": texts "10" and "red" build "10, red, " and end as "10,
            // red".
            if (textBuilder.length() > 2) {
                textBuilder.delete(textBuilder.length()-2, textBuilder.length());
            }

            s = textBuilder.toString();
        }

        return s;
    }

    public StateBundle getStateBundle() {
        return stateBundle;
    }

    public void setStateBundle(StateBundle stateBundle) {
        this.stateBundle = stateBundle;
    }

    public String getParentControlId() {
        return parentControlId;
    }

    public void setParentControlId(String parentControlId) {
        this.parentControlId = parentControlId;
    }
}
