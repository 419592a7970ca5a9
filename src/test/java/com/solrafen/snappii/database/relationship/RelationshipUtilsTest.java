/*
 * Parses a small config with Gson and ConfigAdapterFactory and checks how RelationshipUtils finds
 * links between datasources. getCommonRelationship takes the child first and the parent second. It
 * finds a relationship declared on either datasource, and it returns null in the reverse order or
 * for datasources with no direct link. getChildRelationships counts only the relationships in
 * which the given datasource is the parent.
 */
package com.solrafen.snappii.database.relationship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.GsonBuilder;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.json.factories.ConfigAdapterFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RelationshipUtilsTest {

    @Test
    public void relationshipIsFoundFromEitherSideOnlyParentToChild() {
        // Orders (3) are children of customers (1), declared on the parent; lines (4) of orders, declared on the child.
        Config config = new GsonBuilder().registerTypeAdapterFactory(new ConfigAdapterFactory()).create().fromJson("{\"dataSources\": ["
                + "{\"id\": 1, \"type\": \"LOCAL\", \"relationships\": [{\"type\": \"ONE_TO_MANY\", \"parentDataSourceId\": 1, \"parentIdField\": \"id\", \"childDataSourceId\": 3, \"childIdField\": \"customer\"}]},"
                + "{\"id\": 3, \"type\": \"LOCAL\"},"
                + "{\"id\": 4, \"type\": \"LOCAL\", \"relationships\": [{\"type\": \"MANY_TO_MANY\", \"parentDataSourceId\": 3, \"childDataSourceId\": 4, \"junctionTableId\": 9}]}]}", Config.class);
        DataSource customers = config.getDataSourceById(1);
        DataSource orders = config.getDataSourceById(3);
        DataSource lines = config.getDataSourceById(4);

        // Found through the relationship declared on the parent, customers.
        assertEquals("customer", RelationshipUtils.getCommonRelationship(orders, customers).getChildIdField());
        // Found through the relationship declared on the child, lines.
        assertEquals(9, RelationshipUtils.getCommonRelationship(lines, orders).getJunctionTableId());
        // With the parent passed first, no relationship matches.
        assertNull(RelationshipUtils.getCommonRelationship(customers, orders));
        // Lines link to customers only through orders, and that indirect path is not followed.
        assertNull(RelationshipUtils.getCommonRelationship(lines, customers));
        assertEquals(1, RelationshipUtils.getChildRelationships(customers).size());
        // Lines declare a relationship, but they are its child, so they have no child
        // relationships.
        assertEquals(0, RelationshipUtils.getChildRelationships(lines).size());
    }
}
