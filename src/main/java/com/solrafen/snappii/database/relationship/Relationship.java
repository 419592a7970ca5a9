/*
 * Serializable description of a parent–child link between two datasources, read by
 * RelationshipUtils. It has no setters, and the empty constructor leaves both datasource ids 0,
 * both field names null and the junction table id 0. It defines no equals or hashCode, so two
 * Relationship objects are equal only when they are the same instance.
 */
package com.solrafen.snappii.database.relationship;

import java.io.Serializable;

/**
 * Link between a parent and a child datasource: the child's childIdField holds the parent's
 * parentIdField value; many-to-many links go through a junction table (currentId, relatedId).
 */
public class Relationship implements Serializable {

    public enum Type {
        ONE_TO_ONE,
        ONE_TO_MANY,
        MANY_TO_MANY
    }

    /**
     * This is the type kept when the empty constructor is used.
     */
    private Type type = Type.ONE_TO_MANY;

    private int parentDataSourceId;

    private int childDataSourceId;

    private String parentIdField;

    private String childIdField;

    private int junctionTableId;

    public Relationship() {
    }

    public Relationship(Type type, int parentDataSourceId, String parentIdField, int childDataSourceId, String childIdField, int junctionTableId) {
        this.type = type;
        this.parentDataSourceId = parentDataSourceId;
        this.parentIdField = parentIdField;
        this.childDataSourceId = childDataSourceId;
        this.childIdField = childIdField;
        this.junctionTableId = junctionTableId;
    }

    public Type getType() {
        return type;
    }

    public int getParentDataSourceId() {
        return parentDataSourceId;
    }

    public int getChildDataSourceId() {
        return childDataSourceId;
    }

    public String getParentIdField() {
        return parentIdField;
    }

    public String getChildIdField() {
        return childIdField;
    }

    public int getJunctionTableId() {
        return junctionTableId;
    }
}
