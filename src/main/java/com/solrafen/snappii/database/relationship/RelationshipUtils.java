/*
 * Looks up relationships between datasources, where a relationship may be declared on the parent's
 * side or the child's side. getCommonRelationship looks only at the two datasources it is given.
 * getChildRelationships scans every datasource in the app config plus the given one.
 */
package com.solrafen.snappii.database.relationship;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.database.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RelationshipUtils {

    private RelationshipUtils() {
    }

    /**
     * The relationship that makes child a child of parent, declared on either side; null if none.
     */
    public static Relationship getCommonRelationship(DataSource child, DataSource parent) {
        if (child == null || parent == null) {
            return null;
        }
        // The parent's list is checked before the child's and the first match is returned, so a
        // link declared on both sides yields the parent's copy.
        for (DataSource side : new DataSource[]{parent, child}) {
            for (Relationship r : side.getRelationships()) {
                if (r.getParentDataSourceId() == parent.getId() && r.getChildDataSourceId() == child.getId()) {
                    return r;
                }
            }
        }
        return null;
    }

    /** Relationships in which dataSource is the parent, declared on either side. */
    public static List<Relationship> getChildRelationships(DataSource dataSource) {
        List<Relationship> result = new ArrayList<>();
        if (dataSource != null) {
            Config config = SnappiiApplication.getConfig();
            // With no config loaded, only the given datasource's own relationships are scanned.
            List<DataSource> sides = new ArrayList<>(config != null ? config.getDataSources() : Collections.<DataSource>emptyList());
            sides.add(dataSource);
            for (DataSource side : sides) {
                for (Relationship r : side.getRelationships()) {
                    // contains falls back to identity here, so one object reached through two
                    // datasources is added once, while separate equal copies are both kept.
                    if (r.getParentDataSourceId() == dataSource.getId() && !result.contains(r)) {
                        result.add(r);
                    }
                }
            }
        }
        return result;
    }
}
