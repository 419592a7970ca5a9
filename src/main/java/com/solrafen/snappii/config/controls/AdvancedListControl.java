/*
 * Holds the settings of a record list read from the app definition and builds search filters for
 * its queries. After construction from a button, fromJson fills the fields from JSON and, when
 * enabled, parses server-side search conditions against the list's data source. The two transient
 * fields are neither read from JSON nor kept by Java serialization. assignSearchFilter replaces a
 * query's where items with the advanced search, while getSimpleSearchQuery appends term conditions
 * to them.
 */
package com.solrafen.snappii.config.controls;

import com.google.common.base.Optional;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.SearchConditionsFilteredControl;
import com.solrafen.snappii.utils.ParsingUtils;
import com.solrafen.snappii.utils.ServerSearchConditions;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A list of one data source's records in a form page, as the app definition describes it.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class AdvancedListControl extends SnappiiButton implements AdvancedList, SearchConditionsFilteredControl {
    private int dataSourceId;
    private boolean sortable;
    private boolean searchable;
    private boolean userHasAddPermission;
    private boolean userHasUpdatePermission;
    private boolean userHasDeletePermission;
    private boolean alwaysApplyServerSortOptions;
    private boolean showAdvancedSearchButton;
    private boolean showSimpleSearch;
    /**
     * Defaults of true stay when the JSON lacks the key or gives null, because ControlFields.read
     * skips those keys.
     */
    private boolean showHeaderPanel = true;
    private boolean showShareButton;
    private boolean showRefreshButton = true;
    private boolean allowChangeToOwner;
    private String reportFileName;
    private String addFormControlId;
    private String updateFormControlId;
    private String emptyDataMessage;
    private String sharingBinding;
    private String includeUserInfoToShare;
    private String detailViewControlId;
    private String detailViewTitle;
    private String viewMode;
    private String emailAddress;
    private String subject;
    private String message;
    private String emailButtonTitle;
    private String emailSuccessMessage;
    /**
     * Boxed so that a missing value stays null and getEmailFormatForSharingFromApp can report it
     * as absent.
     */
    private Integer emailFormatForSharingFromApp;
    private int pdfReportTemplateId;
    private int checkboxPosition;
    private int emailFormat;
    private int cellViewHeight;
    private int cellViewWidth;
    private List<String> shareOptions = new ArrayList<>();
    /**
     * Field ids of the data source; getSimpleSearchFields resolves them and drops any the source
     * doesn't know.
     */
    private List<String> simpleSearchFieldIds = new ArrayList<>();
    private List<SortOption> sortOptions = new ArrayList<>();
    private DataSource.Scope searchScope;
    /**
     * Filled by fromJson when listSearchOptions is enabled, otherwise created empty by
     * getServerSearchOptions; it is transient, so ControlFields.read ignores it.
     */
    private transient ServerSearchConditions serverSearchOptions;
    /**
     * The advanced search the user set on the list.
     */
    private transient List<WhereItem> advancedSearchWhereItems;
    /**
     * Not read by ControlFields.read, which skips fields that hold controls.
     */
    private List<Control> cellControls;
    private List<Control> detailViewControls;

    public AdvancedListControl() {
    }

    public AdvancedListControl(Control button) {
        super(button);
    }

    /**
     * Reads the list attributes (keys named as the fields); "listSearchOptions" with isEnabled
     * gives the server-side search conditions.
     */
    public void fromJson(JsonObject json, Config config, Gson configGson) {
        // Must run first: the server conditions below look up the data source by the dataSourceId
        // this sets.
        ControlFields.read(json, this, AdvancedListControl.class);
        JsonElement searchOptions = json.get("listSearchOptions");
        if (searchOptions != null && searchOptions.isJsonObject()) {
            JsonObject options = searchOptions.getAsJsonObject();
            // Search options without isEnabled, or with it set false, leave serverSearchOptions
            // unset.
            if (options.has("isEnabled") && configGson.fromJson(options.get("isEnabled"), Boolean.class)) {
                serverSearchOptions = ParsingUtils.parseServerConditions(options, config.getDataSourceById(dataSourceId));
            }
        }
    }

    protected List<DataField> getSimpleSearchFields() {
        List<DataField> fields = new ArrayList<>();
        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(getDataSourceId());
        if (dataSource != null && simpleSearchFieldIds != null) {
            for (String fieldId : simpleSearchFieldIds) {
                DataField field = dataSource.getFieldById(fieldId);
                if (field != null) {
                    fields.add(field);
                }
            }
        }
        // Empty when the data source is unknown or no ids are set; getSimpleSearchQuery then
        // returns the query untouched.
        return fields;
    }

    /**
     * Adds "(f1 contains term OR f2 contains term ...)" over the simple search fields to the
     * query.
     */
    @Override
    public SelectDataQuery getSimpleSearchQuery(String term, SelectDataQuery query) {
        List<DataField> fields = getSimpleSearchFields();
        // With a blank term or no resolvable fields, the query comes back as it is, with no
        // brackets added.
        if (StringUtils.isBlank(term) || fields.isEmpty()) {
            return query;
        }
        // Copies the existing conditions into a new list instead of appending to the list the
        // query returned.
        List<WhereItem> whereItems = new ArrayList<>();
        if (query.getWhereItems() != null) {
            whereItems.addAll(query.getWhereItems());
        }
        // For items [W], fields A and B and the term " pie ", the result is [W, LEFT_BRACKET AND,
        // A contains "pie" OR, B contains "pie" OR, RIGHT_BRACKET AND].
        whereItems.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
        for (DataField field : fields) {
            whereItems.add(new WhereItem(field, AdvancedSearchCondition.CONTAINS, term.trim(), "OR"));
        }
        whereItems.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));
        query.setWhereItems(whereItems);
        return query;
    }

    /**
     * The query gets the advanced search conditions the user set, or none.
     */
    @Override
    public void assignSearchFilter(SelectDataQuery query) {
        // Replaces the query's where items, so simple-search conditions added earlier are dropped;
        // with no advanced search set, the query ends with an empty list, not null.
        List<WhereItem> whereItems = new ArrayList<>();
        if (advancedSearchWhereItems != null) {
            whereItems.addAll(advancedSearchWhereItems);
        }
        query.setWhereItems(whereItems);
    }

    @Override
    public Optional<Integer> getEmailFormatForSharingFromApp() {
        return Optional.fromNullable(emailFormatForSharingFromApp);
    }

    @Override
    public boolean hasPdfReportTemplate() {
        // Zero, the default when the key is absent, means there is no template.
        return pdfReportTemplateId > 0;
    }

    @Override
    public String getLocalizedFieldName(DataField field) {
        return field.getName();
    }

    @Override
    public ServerSearchConditions getServerSearchOptions() {
        // Created lazily, so callers get an empty condition set rather than null when fromJson
        // parsed none.
        if (serverSearchOptions == null) {
            serverSearchOptions = new ServerSearchConditions();
        }
        return serverSearchOptions;
    }
}
