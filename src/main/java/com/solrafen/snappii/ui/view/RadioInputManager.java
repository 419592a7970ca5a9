/*
 * Keeps radio inputs and their group's value in the shared form value in step. When a radio
 * changes, onValueUpdated stores it, unchecks the group's other radios across the view tree
 * (recursing into containers), and copies the checked radio's text into the group value.
 * updateValues works the other way, setting each radio's checked flag from its group's stored
 * text, while updateGroupsValue rebuilds group texts from the checked radios. showRecalculated
 * marks a group enabled when one of its radios is visible and enabled.
 */
package com.solrafen.snappii.ui.view;

import android.util.Log;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.RadioInput;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.ui.view.form.ContainerView;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SRadioInputValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RadioInputManager {
	private static final String TAG = RadioInputManager.class.getSimpleName();
	/**
	 * Holds both per-radio values and group values, keyed by control id; a radio's group value is
	 * found under its group id.
	 */
	private SFormValue formValue;

	public RadioInputManager(SFormValue formValue) {
		this.formValue = formValue;
	}

	/**
	 * Returns the group value, or null when the form holds none for the group id; the radio value
	 * is stored either way.
	 */
	public SValue onValueUpdated(SRadioInputValue value, Collection<SView> sViews) {
		formValue.addControlValue(value);

		SValue radioGroupValue = formValue.getValueByControlId(value.getGroupId());
		// Only a check changes siblings and group text; unchecking a radio leaves the group's text
		// as it was.
		if (radioGroupValue != null && value.isChecked()) {
			String groupId = value.getGroupId();
			String updatedControlId = value.getControlId();
			// Passing false unchecks every other radio of the group, skipping the one just updated
			// by its control id.
			updateRadioInputValue(sViews, groupId, updatedControlId, false);
			radioGroupValue.setTextValue(value.getTextValue());
			radioGroupValue.setEmpty(value.getTextValue().isEmpty());
		}
		return radioGroupValue;
	}

	/**
	 * Radios in other groups and the one with updatedControlId are left alone. Example: group "g"
	 * with radios a, b and c, updated a, isChecked false: b and c end unchecked and empty.
	 */
	public static void updateRadioInputValue(Collection<SView> sViews, String groupId, String updatedControlId, boolean isChecked) {
		for (SView sView : sViews) {
			if (sView instanceof SRadioInputView) {
				SRadioInputView inputView = (SRadioInputView) sView;
				SRadioInputValue inputValue = inputView.getValue();
                String currentRadioInputId = inputValue.getControlId();
                String currentGroupId = inputValue.getGroupId();
                if (groupId.equals(currentGroupId)
                        && !updatedControlId.equals(currentRadioInputId)) {
                    inputValue.setChecked(isChecked);
                    // An unchecked radio has no value to send.
                    inputValue.setEmpty(!isChecked);
                    // Writing the value back pushes the new checked state into the view.
                    inputView.setValue(inputValue);
                }
			} else if (sView instanceof ContainerView) {
				ContainerView containerView = (ContainerView) sView;
				containerView.updateRadioInputValue(groupId, updatedControlId, isChecked);
			}
		}
	}

	public void showRecalculated(String groupId, List<SView> sViews) {
		boolean isGroupEnable = isRadioGroupEnabled(groupId, sViews);
		SValue radioGroupValue = formValue.getValueByControlId(groupId);
		if (radioGroupValue == null) {
			Log.e(TAG, "Radio group value with id = " + groupId + " not found");
			return;
		}
		// A group whose radios are all hidden or disabled ends disabled.
		radioGroupValue.setEnabled(isGroupEnable);
	}
	
	/**
	 * The loop breaks on the first true, so the result is true if any matching radio is visible
	 * and enabled or any container reports the group enabled; an empty list gives false.
	 */
	public static boolean isRadioGroupEnabled(String groupId, List<SView> sViews){
		boolean isGroupEnable = false;
		for(SView sView: sViews){
			if (sView instanceof SRadioInputView) {
				SRadioInputView inputView = (SRadioInputView) sView;
				SRadioInputValue inputValue = inputView.getValue();
				if (groupId.equals(inputValue.getGroupId())) {
					isGroupEnable = sView.isVisible() && sView.isViewEnabled();
				}
			} else if (sView instanceof ContainerView) {
				ContainerView containerView = (ContainerView) sView;
				isGroupEnable = containerView.isRadioGroupEnabled(groupId);
			}
			if (isGroupEnable) {
				break;
			}
		}
		return isGroupEnable;
	}
	
	/**
	 * Collects RadioInput controls from each page in page order; other controls are skipped,
	 * giving an empty list when none exist.
	 */
	public List<Control> getAllRadioInputs(List<SnappiiPage> pages) {
		List<Control> updateValues = new ArrayList<Control>();
		for (SnappiiPage page : pages) {
			for (Control control : page.getControls()) {
				if (control instanceof RadioInput) {
					updateValues.add(control);
				}
			}
		}
		return updateValues;
	}

	public void updateValues() {
		Collection<SValue> values = formValue.getValues();
		for(SValue value : values) {
			if (value instanceof SRadioInputValue){
				updateValue((SRadioInputValue) value);
			}
		}
	}

	public void updateValue(SRadioInputValue value){
		SValue radioGroupValue = formValue.getValueByControlId(value.getGroupId());
		// A missing or empty group value leaves the radio's checked flag unchanged.
		if (radioGroupValue != null && !radioGroupValue.isEmpty()){
			// A radio is checked when its text equals the group text; with group text "Yes", the
			// "Yes" radio is checked and "No" is unchecked.
			boolean hasChecked = radioGroupValue.getTextValue().equals(value.getTextValue());
			value.setChecked(hasChecked);
		}	
	}

	public void updateGroupsValue() {
		updateGroupsValue(formValue);
	}
	
	/**
	 * If several radios of one group are checked, the last one in the iteration order of getValues
	 * sets the group text.
	 */
	public static void updateGroupsValue(SFormValue formValue) {
		Collection<SValue> values = formValue.getValues();
		for(SValue value : values) {
			if (value instanceof SRadioInputValue){
				SRadioInputValue inputValue = (SRadioInputValue) value;
				if (inputValue.isChecked()) {
					SValue radioGroupValue = formValue.getValueByControlId(inputValue.getGroupId());
					if (radioGroupValue != null){
						radioGroupValue.setTextValue(inputValue.getTextValue());
						radioGroupValue.setEmpty(inputValue.getTextValue().isEmpty());
					}
				}
			}
		}
	}
}
