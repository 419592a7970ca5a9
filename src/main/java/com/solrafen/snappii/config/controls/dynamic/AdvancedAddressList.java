/*
 * Presents the current user's saved addresses as a full-screen list on data source -4, set up
 * lazily on the first getControl. Setup lays out six stacked label rows, each paired with an
 * address field and registered in the config's control map, and registers add and update forms
 * under ids derived from the address input. Queries are narrowed to the user by the static
 * filterByUser, which the card list also calls. Sorting, search, sharing and refresh are off; add,
 * update and delete are always allowed.
 */
package com.solrafen.snappii.config.controls.dynamic;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.AddressInput;
import com.solrafen.snappii.config.controls.AdvancedListControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.utils.DataSourceEnums;

import java.util.ArrayList;
import java.util.List;

public class AdvancedAddressList extends AdvancedListControl implements DynamicControl {
	private AddressInput addressInput;
	/**
	 * Set only after init returns, so cells and forms are built once per instance; a throwing init
	 * leaves it false and is retried on the next getControl.
	 */
	private boolean isInit = false;

	public AdvancedAddressList() {
		super();
	}

	/**
	 * addressInput is assigned only here; init and the message and form-id getters read it, so
	 * they need an instance made with this constructor.
	 */
	public AdvancedAddressList(AddressInput button) {
		super(button);
		this.addressInput = button;
	}

	@Override
	public Control getControl(Config config) {
		if (!isInit) {
			init(config);
			isInit = true;
		}

		return this;
	}

	public void init(Config config) {
		int labelColor = config.getAppTheme().getForegroundColor();
		// Sizes derive from the text size: initTextSize 14 at scale 1.5 gives fontSize 21, offset
		// Math.round(10.5) = 11 and fieldHeight 42.
		float fontSize = (float) (config.getInitTextSize() * config.getScale());
		int offset = Math.round(fontSize / 2);
		int fieldHeight = Math.round(fontSize * 2);
		setCellControls(generateCellControls(offset, fieldHeight, fontSize, labelColor));
		// Generate add and edit forms.
		setCellViewHeight(getCellControls().size() * fieldHeight);
		// The forms get this list and the input and are keyed by the same ids the form-id getters
		// return, so both must change together.
		final String addFormControlId = getAddFormControlId();
		config.addDynamicControl(addFormControlId, new ListInputAddEditForm(
				this, addressInput, DataSourceEnums.SubmissionType.ADD, addFormControlId));
		final String updateFormControlId = getUpdateFormControlId();
		config.addDynamicControl(updateFormControlId, new ListInputAddEditForm(
				this, addressInput, DataSourceEnums.SubmissionType.UPDATE, updateFormControlId));
		setEmptyDataMessage(addressInput.getEmptyMessage());
	}

	private List<Control> generateCellControls(int offset, int fieldHeight, float fontSize, int labelColor) {
		// Takes the application-wide config, not the one init was given.
		Config config = SnappiiApplication.getConfig();
		List<Control> cellControls = new ArrayList<>();
		String baseControlId = getControlId();
		Label label;
		SnappiiFrame labelFrame;
		int topOffset = 0;

		// Rows stack downward, each starting fieldHeight below the last and inset by offset on
		// both sides; with fieldHeight 42, offset 11 and a 1080-wide screen the tops are 0, 42,
		// 84, 126, 168 and 210, each row 1058 wide.
		labelFrame = new SnappiiFrame(topOffset, offset, config.getScreenWidth() - offset * 2, fieldHeight);
		label = generateLabelControl(labelFrame, fontSize, labelColor, config, baseControlId + "_line1_label", "address line 1", FieldId.fromString("Line1"));
		config.addControlToControlMap(label);
		cellControls.add(label);

		topOffset += fieldHeight;
		labelFrame = new SnappiiFrame(topOffset, offset, config.getScreenWidth() - offset * 2, fieldHeight);
		label = generateLabelControl(labelFrame, fontSize, labelColor, config, baseControlId + "_line2_label", "address line 2", FieldId.fromString("Line2"));
		config.addControlToControlMap(label);
		cellControls.add(label);

		topOffset += fieldHeight;
		labelFrame = new SnappiiFrame(topOffset, offset, config.getScreenWidth() - offset * 2, fieldHeight);
		label = generateLabelControl(labelFrame, fontSize, labelColor, config, baseControlId + "_city_label", "city", FieldId.fromString("City"));
		config.addControlToControlMap(label);
		cellControls.add(label);

		topOffset += fieldHeight;
		labelFrame = new SnappiiFrame(topOffset, offset, config.getScreenWidth() - offset * 2, fieldHeight);
		label = generateLabelControl(labelFrame, fontSize, labelColor, config, baseControlId + "_state_label",
				"state", FieldId.fromString("State"));
		config.addControlToControlMap(label);
		cellControls.add(label);

		topOffset += fieldHeight;
		labelFrame = new SnappiiFrame(topOffset, offset, config.getScreenWidth() - offset * 2, fieldHeight);
		label = generateLabelControl(labelFrame, fontSize, labelColor, config, baseControlId + "_country_label",
				"country", FieldId.fromString("Country"));
		config.addControlToControlMap(label);
		cellControls.add(label);

		topOffset += fieldHeight;
		labelFrame = new SnappiiFrame(topOffset, offset, config.getScreenWidth() - offset * 2, fieldHeight);
		label = generateLabelControl(labelFrame, fontSize, labelColor, config, baseControlId + "_zip_label",
				"zip code", FieldId.fromString("Zip"));
		config.addControlToControlMap(label);
		cellControls.add(label);

		return cellControls;
	}

	/**
	 * Wraps a bare button that holds only the id and frame in a Label that is left-aligned,
	 * vertically centred, drawn in the theme foreground colour and paired with the given field id.
	 */
	private Label generateLabelControl(SnappiiFrame labelFrame, float fontSize, int labelColor, Config config, String controlId, String labelText, FieldId fieldId) {
		SnappiiButton labelControl = new SnappiiButton();
		labelControl.setControlId(controlId);
		labelControl.setFrame(labelFrame);
		Label label = new Label(labelControl);
		label.setText(labelText);
		label.setTextAlignment("left");
		label.setVerticalAlign("middle");
		label.setFontSize(fontSize);
		label.setColor(labelColor);
		label.setTextFieldId(fieldId);

		return label;
	}

	@Override
	public boolean isSortable() {
		return false;
	}

	@Override
	public boolean isSearchable() {
		return false;
	}

	@Override
	public boolean isUserHasUpdatePermission() {
		return true;
	}

	@Override
	public boolean isUserHasDeletePermission() {
		return true;
	}

	@Override
	public boolean isUserHasAddPermission() {
		return true;
	}

	@Override
	public void assignSearchFilter(SelectDataQuery query) {
		// The base filter is applied first, then the user condition is prepended to whatever
		// conditions it left on the query.
		super.assignSearchFilter(query);
		filterByUser(query);
	}

	/** Puts the signed-in user's id condition ahead of the query's conditions (the saved cards' list too). */
	static void filterByUser(SelectDataQuery query) {
		// Looks up the query's own data source, so the same code serves the address and card
		// sources; if the config has no such source the query is left as it was.
		DataSource userAddressesDS = SnappiiApplication.getConfig().getDataSourceById(query.getDataSourceId());
		if (userAddressesDS != null) {
			// For example existing items [City = X] become [snappii_userid = 7, City = X], the
			// user id compared as text with EQUALS and joined by AND.
			List<WhereItem> whereItems = new ArrayList<>();
			DataField userIdField = userAddressesDS.getFieldById("snappii_userid");
			WhereItem whereItem = new WhereItem(userIdField, AdvancedSearchCondition.EQUALS,
					String.valueOf(SnappiiApplication.getInstance().getUserInfo().getID()), "AND");
			whereItems.add(whereItem);
			whereItems.addAll(query.getWhereItems());

			query.setWhereItems(whereItems);
		}
	}

	@Override
	public int getDataSourceId() {
		return -4; //User addresses DS.
	}

	@Override
	public boolean isShowShareButton() {
		return false;
	}

	@Override
	public boolean isShowRefreshButton() {
		return false;
	}

	@Override
	public ControlType getControlType() {
		return ControlType.FULL_SCREEN;
	}

	@Override
	public String getEmptyDataMessage() {
		return addressInput.getEmptyMessage();
	}

	@Override
	public String getAddFormControlId() {
		// Same ids init registered the forms under; input id addr gives addr_add and addr_update.
		return addressInput.getControlId() + "_add";
	}

	@Override
	public String getUpdateFormControlId() {
		return addressInput.getControlId() + "_update";
	}
}
