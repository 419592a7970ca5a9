/*
 * Builds and submits a form's values with no screen. It gathers every control from the form's
 * pages and fills a new form value from form-level auto-fill, from an auto-fill datasource item,
 * or from per-control defaults. It then runs the default-value and control-value formulas.
 * Recalculated values come back through the two listener methods and are written into formValue
 * and into the formulas manager's form value. When the control-value calculation reports finished,
 * execute compiles a submit record from the form's actions and runs it through ShadowFormSubmit.
 * execute depends on formValue, which only submit sets.
 */
package com.solrafen.snappii.submit;

import android.util.Log;

import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.DefaultValueFormulasManager;
import com.solrafen.snappii.ui.view.FormulasManagerBase;
import com.solrafen.snappii.ui.view.form.AutoFiller;
import com.solrafen.snappii.ui.view.form.FormLevelAutoFiller;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * This class work same as AsyncFormSubmit but without any UI elements.
 * 
 */
public class ShadowSubmitter implements ControlValueFormulasManager.OnDefaultValueRecalculatedListener,
		ControlValueFormulasManager.OnValueRecalculatedListener {
	private static final String TAG = ShadowSubmitter.class.getSimpleName();
	private final UniversalForm control;
	/**
	 * Controls keyed by control id; a later control with the same id replaces an earlier one.
	 */
	private Map<String, Control> controls;
	private SFormValue formValue;
	private ControlValueFormulasManager formulasManager;

	public ShadowSubmitter(UniversalForm control) {
		this.control = control;
	}

	public void submit() {
		controls = getAllControls(control);
		formValue = getFormValue(control);
		// These values are added first and are passed again below so that default formulas skip
		// the controls they cover.
		List<SValue> formLevelAutoFill = new FormLevelAutoFiller().getAutoFillValues(control);
		formValue.addControlValues(formLevelAutoFill);
		AutoFiller autoFiller = new AutoFiller(0);
		autoFiller.setKey(formValue.getKey());
		DatasourceItem autoFillItem = autoFiller.getAutoFillItem(control, formValue);

		// Fills only controls that still have no value. When an auto-fill item exists, the value
		// is taken from it; otherwise SValueFactory builds one from the form value's datasource
		// item.
		for (Control control : controls.values()) {
			if (formValue.getValueByControlId(control.getControlId()) == null) {
				if (autoFillItem != null){
					SValue valueFromDatasourceItem = DataSourceUtils.getValueFromDatasourceItem(autoFillItem, control);
					// A control the item has no value for stays without a value at this point.
					if (valueFromDatasourceItem != null){
						valueFromDatasourceItem.setControlId(control.getControlId());
						formValue.addControlValue(valueFromDatasourceItem);
					}
				} else {
					SValue controlValue = SValueFactory.createControlValue(control, formValue.getDatasourceItem());
					formValue.addControlValue(controlValue);
				}
			}
		}

		// Default-value formulas are built only for controls that form-level auto-fill left
		// without a value.
		List<Control> defaultValueControls = DefaultValueFormulasManager.getControlsWithoutValues(controls.values(), formLevelAutoFill);
		DefaultValueFormulasManager defaultValueFormulasManager = new DefaultValueFormulasManager(defaultValueControls, formValue);
		defaultValueFormulasManager.setDefaultValueRecalculatedListener(this);
		formulasManager = new ControlValueFormulasManager(controls.values(), formValue);
		formulasManager.setValueRecalculatedListener(this);
		formulasManager.setDefaultValueRecalculatedListener(this);
		// Default values are computed first, then the control-value formulas run. Their completion
		// callback starts execute and ignores which calculation finished and with what value.
		defaultValueFormulasManager.recalculateAll();
			formulasManager.recalculateAll(new FormulasManagerBase.CalculationListener() {
				@Override
				public void calculationFinished(FormulasManagerBase.Calculation calculation, SValue value) {
					execute();
				}
			});
	}

	/**
	 * Walks the controls of every page; a form with null or empty pages yields an empty map.
	 */
	private Map<String, Control> getAllControls(UniversalForm control) {
		Map<String, Control> controls = new HashMap<String, Control>();
		List<SnappiiPage> controlPages = control.getPages();
		if (controlPages != null && !controlPages.isEmpty()) {
			for (SnappiiPage list : controlPages) {
				for (Control snappiiButton : list.getControls()) {
					controls.put(snappiiButton.getControlId(), snappiiButton);
				}
			}
		}

		return controls;
	}

	/**
	 * Starts from an empty datasource item. UPDATE and ADD both set mode 2; any other type, or no
	 * datasource action, keeps the default mode.
	 */
	private SFormValue getFormValue(UniversalForm control) {
		DatasourceItem item = makeDatasourceItem();
		SFormValue sFormValue = new SFormValue(control.getControlId());
		sFormValue.setDatasourceItem(item);
		FormAction dsAction = control.getDataSourceAction();
		if (dsAction != null) {
			switch (dsAction.getSubmissionType()) {
			case UPDATE:
				sFormValue.setMode(2);
				break;
			case ADD:
				sFormValue.setMode(2);
				break;
			default:
				break;
			}
		}
		return sFormValue;
	}

	private DatasourceItem makeDatasourceItem() {
		return DatasourceItem.createEmpty();
	}

	/**
	 * Builds a fresh value for the control from the parent of formValue's datasource item, copies
	 * only the recalculated text and marks it non-empty. It does nothing before submit has set
	 * formValue.
	 */
	@Override
	public void valueRecalculated(String controlId, SValue value) {
		Control control = controls.get(controlId);
		if (formValue != null) {
			SValue sValue = SValueFactory.createControlValue(control, formValue.getDatasourceItem().getParentItem());
			sValue.setTextValue(value.getTextValue());
			sValue.setEmpty(false);
			formValue.addControlValue(sValue);
			formulasManager.getFormValue().addControlValue(sValue);
		}
	}

	@Override
	public void defaultValueRecalculated(String controlId, SValue value) {
		// Default-value results are stored exactly like recalculated control values.
		valueRecalculated(controlId, value);
	}

	public void execute() {
		List<FormAction> formAction = SubmitUtils.getFormAction(control);
		FormSubmitTaskRecord formSubmitTaskRecord = SubmitUtils.compileSubmitTask(control, formValue, formAction);

		// In mode 2 with no datasource item, every datasource action is removed from the record
		// and logged, so only the other actions are submitted.
		if (formValue.getMode() == 2 && formValue.getDatasourceItem() == null) {
			ListIterator<FormAction> it = formSubmitTaskRecord.getActions().getList().listIterator();
			while (it.hasNext()) {
				FormAction action = it.next();
				if (action.isDataSourceAction()) {
					it.remove();
					Log.i(TAG, "Refuse to submit to dataSource. Have not proper dataSource item with EDIT mode.");
				}
			}
		}

		// Runs on the calling thread through the base class's prepare and submit phases; its
		// results are not kept.
		ShadowFormSubmit shadowFormSubmit = new ShadowFormSubmit(control);
		shadowFormSubmit.submit(formSubmitTaskRecord);
	}
}
