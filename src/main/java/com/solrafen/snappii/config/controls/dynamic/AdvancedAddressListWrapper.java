/*
 * Puts an address list inside a button whose single page holds the list, so the list can be shown
 * as that button's form; the title comes from the list and the id is the list's id plus
 * _address_list. Building runs only while the wrapper has no controls, and getControl returns the
 * wrapper itself.
 */
package com.solrafen.snappii.config.controls.dynamic;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.SnappiiPage;

import java.util.List;

public class AdvancedAddressListWrapper extends SnappiiButton implements DynamicControl {
	private AdvancedAddressList addressList;

	public AdvancedAddressListWrapper() {
		super();
	}

	public AdvancedAddressListWrapper(AdvancedAddressList addressList) {
		super();
		this.addressList = addressList;
	}

	@Override
	public String getTitle() {
		return addressList.getTitle();
	}

	@Override
	public String getControlId() {
		return addressList.getControlId() + "_address_list";
	}

	@Override
	public Control getControl(Config config) {
		List<Control> controls = getControls();
		if (controls == null || controls.isEmpty()) {
			Control control = generateControls(config);
			setControl(control);
		}
		return this;
	}

	private Control generateControls(Config config) {
		Control control = addressList.getControl(config);
		// The list is also registered in the config under its own id, separate from the wrapper's
		// id.
		config.addDynamicControl(addressList.getControlId(), addressList);
		setControl(addressList);
		// The list fills the wrapper's one page, so the wrapper shows as the list's form.
		addressList.setFrame(new SnappiiFrame(0.0, 0.0, -1.0, -1.0));
		SnappiiPage page = new SnappiiPage();
		page.getControls().add(addressList);
		getPages().add(page);

		return control;
	}

}
