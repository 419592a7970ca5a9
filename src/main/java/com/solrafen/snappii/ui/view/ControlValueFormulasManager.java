/*
 * Registers the formulas of each control of a form, each tagged with a CalculationGoal: a
 * control's value, its enabled and visible states, the visibility of its tabs, and a file upload's
 * mapped fields. The recalculate methods and onValuesUpdated choose which of these to pass to the
 * base class's run. dispatch then hands each result to the listener for its goal, and turns state
 * results into booleans with isTrue. onValuesUpdated follows chains of dependants, so a change
 * also reaches formulas that read other formulas' results. A goal whose listener is null drops its
 * results, so listeners are set before recalculating.
 */
package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.config.controls.DataMapping;
import com.solrafen.snappii.config.controls.ExpandedSnappiiPage;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The formulas of a form's controls: calculated values, enabling and show/hide formulas, tab
 * show/hide formulas and the formula fields of file uploads. Results go to the listeners.
 */
public class ControlValueFormulasManager extends FormulasManagerBase {

    public interface OnDefaultValueRecalculatedListener {
        void defaultValueRecalculated(String controlId, SValue value);
    }

    public interface OnValueRecalculatedListener {
        void valueRecalculated(String controlId, SValue value);
    }

    public interface OnEnableRecalculatedListener {
        void enableRecalculated(String controlId, boolean isEnable);
    }

    public interface OnShowRecalculatedListener {
        void showRecalculated(String controlId, boolean isVisible);
    }

    public interface OnShowListRecalculatedListener {
        void showListRecalculated(String controlId, String childId, boolean isVisible);
    }

    public interface OnItemListValueRecalculatedListener {
        void itemListValueRecalculated(String controlId, String formula, SValue value);
    }

    private OnDefaultValueRecalculatedListener defaultValueListener;
    private OnEnableRecalculatedListener enableListener;
    private OnItemListValueRecalculatedListener itemListValueListener;
    private OnShowRecalculatedListener showListener;
    private OnValueRecalculatedListener valueListener;
    private OnShowListRecalculatedListener showListListener;
    /**
     * Starts empty, so nothing is excluded until the setter is called; the list filters only
     * recalculateControlIfAuto and onValuesUpdated.
     */
    private List<String> excludedAfterValueUpdated = Collections.emptyList();

    public ControlValueFormulasManager(Collection<Control> controls, SFormValue formValue) {
        this(controls, formValue, true, true);
    }

    /**
     * @param calculateStates whether enabling and show/hide formulas are evaluated too
     */
    public ControlValueFormulasManager(Collection<Control> controls, SFormValue formValue,
                                       boolean enabled, boolean calculateStates) {
        super(controls, formValue);
        setEnabled(enabled);
        for (Control control : controls) {
            addCalculations(control, calculateStates);
        }
    }

    /**
     * Called from the constructor for every control, so an override such as
     * DefaultValueFormulasManager's runs before the subclass's own fields are set, and replaces
     * this whole set of formulas.
     */
    protected void addCalculations(Control control, boolean calculateStates) {
        String id = control.getControlId();
        // A data-source field with no formula of its own gets one built from its data source
        // settings; dataSourceFormula can return null, which is passed to addCalculation as is.
        // Otherwise a CalculatedField uses its own formula.
        if (control instanceof DSCalculatedField && (((DSCalculatedField) control).getFormula() == null
                || ((DSCalculatedField) control).getFormula().isEmpty())) {
            addCalculation(id, null, CalculationGoal.VALUE, dataSourceFormula((DSCalculatedField) control));
        } else if (control instanceof CalculatedField) {
            addCalculation(id, null, CalculationGoal.VALUE, ((CalculatedField) control).getFormula());
        }
        // Each mapped input field becomes an ITEM_LIST calculation with the field id as its
        // childId and as the formula text.
        if (control instanceof FileUploadInput && ((FileUploadInput) control).getFieldsMappings() != null) {
            for (DataMapping mapping : ((FileUploadInput) control).getFieldsMappings()) {
                String field = mapping.getInputFieldId();
                if (field != null) {
                    addCalculation(id, field, CalculationGoal.ITEM_LIST, new Formula(field));
                }
            }
        }
        if (calculateStates) {
            addCalculation(id, null, CalculationGoal.ENABLE, control.getEnablingFormula());
            addCalculation(id, null, CalculationGoal.SHOW, control.getViewingFormula());
            // The enabling and viewing formulas are registered even when null; only tabs that are
            // ExpandedSnappiiPage get a SHOW_LIST calculation, keyed by the tab's page id.
            if (control.getPages() != null) {
                for (SnappiiPage page : control.getPages()) {
                    if (page instanceof ExpandedSnappiiPage) {
                        ExpandedSnappiiPage tab = (ExpandedSnappiiPage) page;
                        addCalculation(id, tab.getPageId(), CalculationGoal.SHOW_LIST, tab.getShowingFormula());
                    }
                }
            }
        }
    }

    /**
     * A data-source calculated field: a field of the form's record ("datasourceitem") or an
     * aggregate of a field over its data source.
     */
    private static Formula dataSourceFormula(DSCalculatedField field) {
        // Single quotes are removed because the name is placed between quotes in the formula text,
        // e.g. a field named it's becomes DSFIELD('its'); a null field gives an empty name.
        String name = StringUtils.defaultString(field.getDataSourceField()).replace("'", "");
        // A record field needs no aggregate function.
        if ("datasourceitem".equals(field.getDsFieldType())) {
            return new Formula("DSFIELD('" + name + "')");
        }
        // With no function or no field name there is no aggregate to build.
        if (StringUtils.isBlank(field.getAggregateFunction()) || name.isEmpty()) {
            return null;
        }
        // Example: function sum, data source id 7 and field price give DSAGG('sum', 7, 'price');
        // the id goes in unquoted.
        return new Formula("DSAGG('" + field.getAggregateFunction().replace("'", "") + "', "
                + field.getDataSourceId() + ", '" + name + "')");
    }

    /**
     * Replaces all six listeners at once; a null listener turns off results of that goal.
     */
    public void setListeners(OnDefaultValueRecalculatedListener defaultValueListener,
                             OnEnableRecalculatedListener enableListener,
                             OnItemListValueRecalculatedListener itemListValueListener,
                             OnShowRecalculatedListener showListener,
                             OnValueRecalculatedListener valueListener,
                             OnShowListRecalculatedListener showListListener) {
        this.defaultValueListener = defaultValueListener;
        this.enableListener = enableListener;
        this.itemListValueListener = itemListValueListener;
        this.showListener = showListener;
        this.valueListener = valueListener;
        this.showListListener = showListListener;
    }

    public void setValueRecalculatedListener(OnValueRecalculatedListener valueListener) {
        this.valueListener = valueListener;
    }

    public void setDefaultValueRecalculatedListener(OnDefaultValueRecalculatedListener defaultValueListener) {
        this.defaultValueListener = defaultValueListener;
    }

    public void setExcludedFromCalculationsAfterValueUpdated(List<String> controlIds) {
        this.excludedAfterValueUpdated = controlIds;
    }

    /**
     * Overrides the base class's hook for a result: the goal picks the listener, and ENABLE, SHOW
     * and SHOW_LIST results are reduced to a boolean with isTrue.
     */
    @Override
    protected void dispatch(Calculation calculation, SValue result) {
        String id = calculation.controlId;
        switch (calculation.goal) {
            case VALUE:
                if (valueListener != null) {
                    valueListener.valueRecalculated(id, result);
                }
                break;
            case DEFAULT_VALUE:
                if (defaultValueListener != null) {
                    defaultValueListener.defaultValueRecalculated(id, result);
                }
                break;
            case ENABLE:
                if (enableListener != null) {
                    enableListener.enableRecalculated(id, isTrue(result));
                }
                break;
            case SHOW:
                if (showListener != null) {
                    showListener.showRecalculated(id, isTrue(result));
                }
                break;
            case SHOW_LIST:
                if (showListListener != null) {
                    // childId is the tab's page id here, and the mapped field id for ITEM_LIST.
                    showListListener.showListRecalculated(id, calculation.childId, isTrue(result));
                }
                break;
            case ITEM_LIST:
                if (itemListValueListener != null) {
                    itemListValueListener.itemListValueRecalculated(id, calculation.childId, result);
                }
                break;
        }
    }

    /**
     * Runs every formula of the given controls, except manually refreshed ones.
     */
    public void recalculateControlIfAuto(List<Control> controls) {
        // The exclusion list is applied here, but not in the other recalculate methods.
        List<String> ids = new ArrayList<>();
        for (Control control : controls) {
            if (!excludedAfterValueUpdated.contains(control.getControlId())) {
                ids.add(control.getControlId());
            }
        }
        run(calculationsOf(ids, null), null);
    }

    /**
     * Runs only the calculations of the given goal for these controls, with no exclusion.
     */
    public void recalculateControls(Collection<Control> controls, CalculationGoal goal) {
        List<String> ids = new ArrayList<>();
        for (Control control : controls) {
            ids.add(control.getControlId());
        }
        run(calculationsOf(ids, goal), null);
    }

    /**
     * The listener goes to run with the calculations; the other overloads pass null.
     */
    public void recalculateControls(List<String> controlIds, CalculationListener listener) {
        run(calculationsOf(controlIds, null), listener);
    }

    public void recalculateControls(List<String> controlIds) {
        recalculateControls(controlIds, null);
    }

    public void recalculateControl(String controlId) {
        recalculateControls(Collections.singletonList(controlId), null);
    }

    /**
     * Runs the formulas that read no control (constants, dates, location).
     */
    public void recalculateIndependent() {
        List<Calculation> independent = new ArrayList<>();
        for (Calculation calculation : calculations) {
            if (calculation.references.isEmpty()) {
                independent.add(calculation);
            }
        }
        run(independent, null);
    }

    /**
     * A null value is ignored rather than passed on.
     */
    public void onValueUpdated(SValue value) {
        if (value != null) {
            onValuesUpdated(Collections.singletonList(value));
        }
    }

    /**
     * Runs the formulas that read the updated controls, and those that read their results in
     * turn, except manually refreshed ones.
     */
    public void onValuesUpdated(List<SValue> values) {
        // Only control ids matter, so two values of the same control count once.
        Set<String> ids = new HashSet<>();
        for (SValue value : values) {
            ids.add(value.getControlId());
        }
        // A file upload's own formula fields are stored with its newly picked file.
        Set<Calculation> toRun = new LinkedHashSet<>(calculationsOf(ids, CalculationGoal.ITEM_LIST));
        // Walks outward in rounds: each round collects the calculations that read the controls
        // found in the round before.
        List<Calculation> found = dependants(ids);
        while (!found.isEmpty()) {
            Set<String> results = new HashSet<>();
            for (Calculation calculation : found) {
                // toRun.add returns false for a calculation already queued, so its control is not
                // walked again, which ends the loop on cycles. Example: if B reads A and A's
                // formula reads B, updating A queues B, then A's calculation, and the next round
                // finds B already queued and stops. Excluded calculations are neither run nor
                // followed.
                if (!excludedAfterValueUpdated.contains(calculation.controlId) && toRun.add(calculation)) {
                    results.add(calculation.controlId);
                }
            }
            found = dependants(results);
        }
        // The LinkedHashSet keeps the order of discovery: the ITEM_LIST ones first, then each
        // round in turn.
        if (!toRun.isEmpty()) {
            run(new ArrayList<>(toRun), null);
        }
    }
}
