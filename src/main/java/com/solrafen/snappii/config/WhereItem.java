package com.solrafen.snappii.config;

import com.solrafen.snappii.database.DataField;

import java.io.Serializable;

import lombok.Getter;

/**
 * One condition of a datasource query: field, comparison, value, and the logic ("AND" or "OR")
 * that joins it to the item before. Bracket items have no field.
 */
@SuppressWarnings("serial")
@Getter
public class WhereItem implements Serializable {
    private final DataField field;
    private final AdvancedSearchCondition condition;
    private final String value;
    private final String logic;

    public WhereItem(DataField field, AdvancedSearchCondition condition, String value, String logic) {
        this.field = field;
        this.condition = condition;
        this.value = value;
        this.logic = logic;
    }
}
