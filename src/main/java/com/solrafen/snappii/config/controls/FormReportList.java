/*
 * Lists saved form reports from local storage. The list's forms come from JSON, and each search is
 * limited to those forms and to the current app database, or to rows with no app database id. It
 * can sort by date before the parent's sort options, and it gives fixed localized names to three
 * report fields.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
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
import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FormReportList extends AdvancedListControl {
    private List<String> formIds = new ArrayList<String>();
    private boolean groupByDate = false;

    public FormReportList() {
        super();
    }

    public FormReportList(Control button) {
        super(button);
    }

    @Override
    public void fromJson(JsonObject json, Config config, Gson configGson) {
        super.fromJson(json, config, configGson);
        // The data source id is forced to -1 after the parent's parsing, whatever the parent read.
        // getSimpleSearchFields then looks up its data source by this id.
        setDataSourceId(-1);
        // formMultiSelect takes precedence over formId. A formMultiSelect that is not an array
        // adds no form ids, and formId is then not read.
        if (json.has("formMultiSelect")) {
            JsonElement formIdsJson = json.get("formMultiSelect");
            if (formIdsJson.isJsonArray()) {
                JsonArray jsonArray = formIdsJson.getAsJsonArray();
                for (int i = 0; i < jsonArray.size(); i++) {
                    JsonObject jsonObjectItem = jsonArray.get(i).getAsJsonObject();
                    String formId = jsonObjectItem.get("id").getAsString();
                    formIds.add(formId);
                }
            }
        } else if (json.has("formId")) {
            String formId = json.get("formId").getAsString();
            formIds.add(formId);
        }

        // A missing "groupByDate" means no grouping.
        groupByDate = json.has("groupByDate") && "1".equals(json.get("groupByDate").getAsString());
    }

    public List<String> getFormIds() {
        return formIds;
    }

    @Override
    protected List<DataField> getSimpleSearchFields() {
        List<DataField> simpleSearchFields = new ArrayList<DataField>();
        DataSource reportsDataSource = SnappiiApplication.getConfig().getDataSourceById(getDataSourceId());
        simpleSearchFields.add(reportsDataSource.getFieldById("reportName"));
        simpleSearchFields.add(reportsDataSource.getFieldById("reportContentType"));
        return simpleSearchFields;
    }

    @Override
    public void assignSearchFilter(SelectDataQuery query) {
        // For forms a and b this builds a bracketed group of formId equal to a and formId equal to
        // b, joined with OR. A second bracketed group matches appDbId equal to the app's id or
        // appDbId null, and any advanced search items follow. With no form ids the first group
        // holds only its two brackets.
        List<WhereItem> result = new ArrayList<WhereItem>();
        result.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
        for (String formId : getFormIds()) {
            DataField formIdField = new DataField();
            formIdField.setId("formId");
            result.add(new WhereItem(formIdField, AdvancedSearchCondition.EQUALS, formId, "OR"));
        }
        result.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));

        DataField appDbIdField = new DataField();
        appDbIdField.setId("appDbId");
        // The Integer is unboxed for Integer.toString, so getAppDbId must not return null here.
        Integer appDbId = SnappiiApplication.getConfig().getAppDbId();
        result.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
        result.add(new WhereItem(appDbIdField, AdvancedSearchCondition.EQUALS, Integer.toString(appDbId), "OR"));
        result.add(new WhereItem(appDbIdField, AdvancedSearchCondition.IS_NULL, "", "OR"));
        result.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));

        List<WhereItem> advancedSearch = getAdvancedSearchWhereItems();
        if (advancedSearch != null) {
            result.addAll(advancedSearch);
        }
        query.setWhereItems(result);
    }

    @Override
    public boolean isUserHasDeletePermission() {
        return true;
    }

    @Override
    public DataSource.Scope getSearchScope() {
        return DataSource.Scope.LOCAL;
    }

    public boolean isGroupByDate() {
        return groupByDate;
    }

    @Override
    public List<SortOption> getSortOptions() {
        List<SortOption> result = new ArrayList<SortOption>();

        if (isGroupByDate()) {
            SortOption dateSort = new SortOption();
            dateSort.setChecked(true);
            dateSort.setFieldId("date");
            dateSort.setSortType("DESC");
            result.add(dateSort);
        }
        List<SortOption> parentSortOptions = super.getSortOptions();
        if (parentSortOptions != null) {
            result.addAll(parentSortOptions);
        }

        return result;
    }

    @Override
    public boolean isShowAdvancedSearchButton() {
        return true;
    }

    @Override
    public boolean isShowSimpleSearch() {
        return true;
    }

    @Override
    public String getLocalizedFieldName(DataField field) {
        String localizationStringId = "";
        if ("reportName".equals(field.getId())) {
            localizationStringId = "reportName";
        } else if ("timestamp".equals(field.getId())) {
            localizationStringId = "reportDate";
        } else if ("reportContentTypeEnum".equals(field.getId())) {
            localizationStringId = "reportFormat";
        }
        return StringUtils.isNotBlank(localizationStringId) ? Utils.getLocalString(localizationStringId, field.getName()) : super.getLocalizedFieldName(field);
    }
}
