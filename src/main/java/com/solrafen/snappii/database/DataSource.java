/*
 * Describes one datasource: id, name, storage type, fields, relationships and web settings.
 * isRemote treats REMOTE and WEB_SERVICE alike, and getFieldById finds a field by its id with a
 * linear scan.
 */
package com.solrafen.snappii.database;

import com.solrafen.snappii.database.relationship.Relationship;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A datasource of the app config: a local table on the device, or one served remotely
 * (the platform's hosted lists or a web service).
 */
public class DataSource implements Serializable {

    public enum Type {
        LOCAL,
        REMOTE,
        WEB_SERVICE
    }

    /** Where a list searches: on the device or on the server. */
    public enum Scope {
        LOCAL,
        SERVER
    }

    public static class WebSettings implements Serializable {
        /**
         * Stays "none" when the settings carry no oAuth mode.
         */
        private String oAuthMode = "none";

        public String getoAuthMode() {
            return oAuthMode;
        }
    }

    private int id;

    private String name;

    /**
     * LOCAL by default, so a source given no type is kept on the device.
     */
    private Type type = Type.LOCAL;

    private List<DataField> fields = new ArrayList<>();

    private List<Relationship> relationships = new ArrayList<>();

    private WebSettings webSettings = new WebSettings();

    public DataSource() {
    }

    public DataSource(int id, String name, Type type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    /**
     * A null type counts as local, as LOCAL does; only REMOTE and WEB_SERVICE are remote.
     */
    public boolean isRemote() {
        return type != null && type != Type.LOCAL;
    }

    public List<DataField> getFields() {
        return fields;
    }

    /**
     * Returns the first field whose id equals fieldId exactly (case matters), or null for a null
     * id or when nothing matches.
     */
    public DataField getFieldById(String fieldId) {
        if (fieldId != null) {
            for (DataField field : fields) {
                if (fieldId.equals(field.getId())) {
                    return field;
                }
            }
        }
        return null;
    }

    public List<Relationship> getRelationships() {
        return relationships;
    }

    public WebSettings getWebSettings() {
        return webSettings;
    }
}
