/*
 * Contract for record-list controls: callers read layout, sharing and permission settings, then
 * shape a SelectDataQuery with assignSearchFilter and getSimpleSearchQuery. In
 * AdvancedListControl, assignSearchFilter replaces the where items, so calling it after
 * getSimpleSearchQuery drops the term conditions.
 */
package com.solrafen.snappii.config.controls;

import com.google.common.base.Optional;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.utils.ServerSearchConditions;

import java.util.List;

/**
 * A list of data source records: search, sort, permissions, sharing and the cell and detail
 * layouts.
 */
public interface AdvancedControl extends Control, ServerFilteredControl {
    boolean isSortable();

    boolean isSearchable();

    boolean isUserHasUpdatePermission();

    boolean isUserHasDeletePermission();

    boolean isUserHasAddPermission();

    List<WhereItem> getAdvancedSearchWhereItems();

    /**
     * May return the query unchanged, as for a blank term; otherwise returns the same query object
     * with the term conditions appended.
     */
    SelectDataQuery getSimpleSearchQuery(String term, SelectDataQuery query);

    List<SortOption> getSortOptions();

    boolean isAlwaysApplyServerSortOptions();

    String getReportFileName();

    String getAddFormControlId();

    String getUpdateFormControlId();

    String getEmptyDataMessage();

    boolean isShowAdvancedSearchButton();

    boolean isShowSimpleSearch();

    DataSource.Scope getSearchScope();

    /**
     * In AdvancedListControl this is never null: an empty ServerSearchConditions is created on the
     * first call.
     */
    ServerSearchConditions getServerSearchOptions();

    String getSharingBinding();

    /**
     * Absent when the definition gives no format.
     */
    Optional<Integer> getEmailFormatForSharingFromApp();

    String getIncludeUserInfoToShare();

    int getPdfReportTemplateId();

    /**
     * In AdvancedListControl this is true only for a template id above zero.
     */
    boolean hasPdfReportTemplate();

    String getLocalizedFieldName(DataField field);

    List<Control> getDetailViewControls();

    String getDetailViewControlId();

    String getDetailViewTitle();

    int getCheckboxPosition();

    /**
     * Overwrites the query's where items rather than adding to them.
     */
    void assignSearchFilter(SelectDataQuery query);

    String getViewMode();

    int getDataSourceId();

    boolean isShowHeaderPanel();

    boolean isShowShareButton();

    List<Control> getCellControls();

    boolean isAllowChangeToOwner();

    String getEmailAddress();

    String getSubject();

    boolean isShowRefreshButton();

    String getMessage();

    String getEmailButtonTitle();

    String getEmailSuccessMessage();

    int getEmailFormat();

    int getCellViewHeight();

    int getCellViewWidth();

    List<String> getShareOptions();
}
