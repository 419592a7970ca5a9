/*
 * Shows the current user's saved payment cards as a full-screen list on data source -5,
 * implementing the advanced-control contract directly with fixed answers for most of it.
 * Constructing with a card input registers add and update forms in the config and sets the frame;
 * the cell, a card-number label beside a brand image, is built on the first getControl. Queries go
 * through the address list's filterByUser so only the user's rows are requested. Search, sorting,
 * sharing, email, PDF and detail-view features report off or null.
 */
package com.solrafen.snappii.config.controls.dynamic;

import com.google.common.base.Optional;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.UserTypeSettings;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.AdSettings;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.config.controls.Image;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.themes.ButtonTheme;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.ParsingUtils;
import com.solrafen.snappii.utils.ServerSearchConditions;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdvancedCardList implements AdvancedControl, DynamicControl {
    /**
     * Source of the list's id, title, label and empty message; those getters need it set, which
     * only the two-argument constructor does.
     */
    private CardInput cardInput;
    private SnappiiFrame frame;
    /**
     * Null until the first getControl, so getCellControls returns null before then.
     */
    private List<Control> cellControls;
    /**
     * Default-constructed holders handed out by getSortOptions and getServerSearchOptions; nothing
     * in this class changes them.
     */
    private ParsingUtils.ServerSortConditions serverSortOptions = new ParsingUtils.ServerSortConditions();
    private ServerSearchConditions serverSearchOptions = new ServerSearchConditions();

    public AdvancedCardList() {
    }

    /**
     * Runs init at once, registering both forms in config; the default constructor skips init and
     * leaves frame null.
     */
    public AdvancedCardList(CardInput button, Config config) {
        cardInput = button;
        init(config);
    }

    public void init(Config config) {
        // getControlId reads cardInput, which the constructor assigns before calling init.
        final String addFormControlId = getAddFormControlId();
        config.addDynamicControl(addFormControlId, new ListInputAddEditForm(
                this, cardInput, DataSourceEnums.SubmissionType.ADD, addFormControlId));
        final String updateFormControlId = getUpdateFormControlId();
        config.addDynamicControl(updateFormControlId, new ListInputAddEditForm(
                this, cardInput, DataSourceEnums.SubmissionType.UPDATE, updateFormControlId));

        // initialize list container
        frame = new SnappiiFrame(0.0, 0.0, -1.0, -1.0);
    }

    /**
     * Layout for the fixed cell height of 150: on a 1080-wide screen the number label sits at top
     * 30, left 50, 620 wide (1080 / 3 * 2 - 100) and 90 high, and the brand image is a 150 square
     * at top 0, left 880 (1080 - 50 - 150).
     */
    private List<Control> generateCellControls(Config config) {
        List<Control> cellControls = new ArrayList<>();
        String baseControlId = getControlId();
        Label label;
        SnappiiButton labelControl;
        SnappiiFrame labelFrame;
        Image image;
        SnappiiButton imageControl;
        SnappiiFrame imageFrame;

        int topOffset = 30;
        int leftOffset = 50;
        int labelColor = config.getAppTheme().getForegroundColor();
        float fontSize = (float) (config.getInitTextSize() * config.getScale());
        labelControl = new SnappiiButton();
        labelControl.setControlId(baseControlId + "_card_number_label");
        labelFrame = new SnappiiFrame(topOffset, leftOffset, (config.getScreenWidth() / 3 * 2) - 100, getCellViewHeight() - 60);
        labelControl.setFrame(labelFrame);
        label = new Label(labelControl);
        label.setTextAlignment("left");
        label.setVerticalAlign("middle");
        label.setFontSize(fontSize);
        label.setColor(labelColor);
        // Binds the label to the card's Number field; the image below binds to Brand.
        label.setTextFieldId(FieldId.fromString("Number"));
        // Each cell control is registered in the config's control map as well as returned in the
        // list.
        config.addControlToControlMap(label);
        cellControls.add(label);

        imageControl = new SnappiiButton();
        imageControl.setControlId(baseControlId + "_card_brand");
        // The image's right edge sits leftOffset in from the screen edge, mirroring the label's
        // left margin, and its top of 0 lets it span the whole cell height.
        imageFrame = new SnappiiFrame(0.0, config.getScreenWidth() - leftOffset - getCellViewHeight(), getCellViewHeight(), getCellViewHeight());
        imageControl.setFrame(imageFrame);
        image = new Image(imageControl);
        image.setImageFieldId(FieldId.fromString("Brand"));
        config.addControlToControlMap(image);
        cellControls.add(image);

        return cellControls;
    }

    @Override
    public Control getControl(Config config) {
        // Built on the first call only, using the screen size known at that time.
        if (cellControls == null) {
            cellControls = generateCellControls(config);
        }
        return this;
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    @Override
    public boolean isSearchable() {
        return false;
    }

    /**
     * Update, delete and, further down, add always report true.
     */
    @Override
    public boolean isUserHasUpdatePermission() {
        return true;
    }

    @Override
    public boolean isUserHasDeletePermission() {
        return true;
    }

    /**
     * Search is off, so both search hooks return null.
     */
    @Override
    public List<WhereItem> getAdvancedSearchWhereItems() {
        return null;
    }

    @Override
    public SelectDataQuery getSimpleSearchQuery(String term, SelectDataQuery query) {
        return null;
    }

    @Override
    public List<SortOption> getSortOptions() {
        // Hands out the list held by the default sort-conditions object.
        return serverSortOptions.serverSortOptions;
    }

    @Override
    public boolean isAlwaysApplyServerSortOptions() {
        return false;
    }

    @Override
    public String getReportFileName() {
        return null;
    }

    @Override
    public String getAddFormControlId() {
        // Form ids stack on the list id: input id pay gives pay_card_list_add and
        // pay_card_list_update, the keys init registers the forms under.
        return getControlId() + "_add";
    }

    @Override
    public String getUpdateFormControlId() {
        return getControlId() + "_update";
    }

    @Override
    public String getEmptyDataMessage() {
        // The empty-list message is the card input's placeholder text.
        return cardInput.getPlaceholder();
    }

    @Override
    public boolean isShowAdvancedSearchButton() {
        return false;
    }

    @Override
    public boolean isShowSimpleSearch() {
        return false;
    }

    @Override
    public DataSource.Scope getSearchScope() {
        return null;
    }

    @Override
    public ServerSearchConditions getServerSearchOptions() {
        return serverSearchOptions;
    }

    @Override
    public String getSharingBinding() {
        return null;
    }

    @Override
    public Optional<Integer> getEmailFormatForSharingFromApp() {
        // Returns null, not an Optional instance.
        return null;
    }

    @Override
    public String getIncludeUserInfoToShare() {
        return null;
    }

    /**
     * No PDF template: id 0 and hasPdfReportTemplate false go together.
     */
    @Override
    public int getPdfReportTemplateId() {
        return 0;
    }

    @Override
    public boolean hasPdfReportTemplate() {
        return false;
    }

    @Override
    public String getLocalizedFieldName(DataField field) {
        return null;
    }

    @Override
    public List<Control> getDetailViewControls() {
        return null;
    }

    @Override
    public String getDetailViewControlId() {
        return null;
    }

    @Override
    public String getDetailViewTitle() {
        return null;
    }

    @Override
    public int getCheckboxPosition() {
        return 1;
    }

    @Override
    public boolean isUserHasAddPermission() {
        return true;
    }

    /**
     * As the address list: the user-id condition goes ahead of any conditions already on the
     * query, so only the current user's cards come back.
     */
    @Override
    public void assignSearchFilter(SelectDataQuery query) {
        AdvancedAddressList.filterByUser(query);
    }

    @Override
    public String getViewMode() {
        return null;
    }

    @Override
    public int getDataSourceId() {
        return -5; //Payment method DS
    }

    /**
     * The header panel, share, refresh and advanced-search buttons and simple search are all
     * turned off.
     */
    @Override
    public boolean isShowHeaderPanel() {
        return false;
    }

    @Override
    public boolean isShowShareButton() {
        return false;
    }

    @Override
    public List<Control> getCellControls() {
        return cellControls;
    }

    @Override
    public boolean isAllowChangeToOwner() {
        return false;
    }

    @Override
    public String getEmailAddress() {
        return null;
    }

    @Override
    public String getSubject() {
        return null;
    }

    @Override
    public boolean isShowRefreshButton() {
        return false;
    }

    @Override
    public String getMessage() {
        return null;
    }

    @Override
    public String getEmailButtonTitle() {
        return null;
    }

    @Override
    public String getEmailSuccessMessage() {
        return null;
    }

    @Override
    public int getEmailFormat() {
        return 0;
    }

    @Override
    public int getCellViewHeight() {
        // Drives the layout in generateCellControls: the label gets 150 - 60 = 90 height and the
        // image a 150 square.
        return 150;
    }

    @Override
    public int getCellViewWidth() {
        return 0;
    }

    @Override
    public List<String> getShareOptions() {
        return null;
    }

    @Override
    public SnappiiFrame getFrame() {
        // Set by init; null on an instance made with the default constructor.
        return frame;
    }

    @Override
    public String getImageUrl() {
        return null;
    }

    @Override
    public String getTitle() {
        return cardInput.getTitle();
    }

    @Override
    public String getControlId() {
        // Base for the cell and form ids; input id pay gives pay_card_list.
        return cardInput.getControlId() + "_card_list";
    }

    @Override
    public String getCustomFontName() {
        return null;
    }

    @Override
    public String getCustomFontStyle() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public UserTypeSettings getAllowedUserTypes() {
        return null;
    }

    @Override
    public ControlType getControlType() {
        return ControlType.FULL_SCREEN;
    }

    /**
     * getControls is null and getPages builds a new empty list on every call, so pages added to
     * its result are not kept.
     */
    @Override
    public List<Control> getControls() {
        return null;
    }

    @Override
    public List<SnappiiPage> getPages() {
        return new ArrayList<>();
    }

    @Override
    public AdSettings getAdSettings() {
        return null;
    }

    @Override
    public String getControlTypeConfig() {
        return null;
    }

    @Override
    public String getLabel() {
        return cardInput.getLabel();
    }

    @Override
    public Control.ControlView getControlView() {
        return null;
    }

    @Override
    public int getControlViewType() {
        return 1;
    }

    @Override
    public Formula getEnablingFormula() {
        return null;
    }

    @Override
    public Formula getViewingFormula() {
        return null;
    }

    @Override
    public String getTableInputId() {
        return null;
    }

    @Override
    public boolean isSharingEnabled() {
        return false;
    }

    @Override
    public boolean isAutoMoveIfHidden() {
        return false;
    }

    /**
     * Neither a container nor a wrapper: getWrappedControl and getControlByControlId return null.
     */
    @Override
    public boolean isControlContainer() {
        return false;
    }

    @Override
    public Control getWrappedControl() {
        return null;
    }

    @Override
    public String getLinkedControlId() {
        return null;
    }

    @Override
    public ButtonTheme getTheme() {
        return null;
    }

    @Override
    public Control getControlByControlId(String id) {
        return null;
    }

    /**
     * Filter values are not stored: setting and clearing do nothing, getFilterValues returns null
     * and isFilterReady is always false.
     */
    @Override
    public void setFilterValues(HashMap<String, SValue> values, String key) {

    }

    @Override
    public HashMap<String, SValue> getFilterValues(String key) {
        return null;
    }

    @Override
    public List<String> getFilterVariables() {
        return null;
    }

    @Override
    public boolean isFilterReady(String key) {
        return false;
    }

    @Override
    public void clearFilterValues() {

    }
}
