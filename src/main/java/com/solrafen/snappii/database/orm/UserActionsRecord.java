/*
 * ORMLite row of the UserActions table holding one action text. UserActionsTableHelper.selectAll
 * sorts on the generated id to return rows in stored order, and the empty constructor lets ORMLite
 * build rows when reading.
 */
package com.solrafen.snappii.database.orm;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A user action kept while it could not be sent.
 */
@DatabaseTable(tableName = "UserActions")
public class UserActionsRecord {

    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "userAction")
    private String userAction;

    public UserActionsRecord() {
    }

    public UserActionsRecord(String userAction) {
        this.userAction = userAction;
    }

    public String getUserAction() {
        return userAction;
    }
}
