/*
 * Checks how DataSourceManager keeps rows of a local datasource (id 2) and sends the offline
 * changes of a remote one (id 1) to the stub server once the device is back online. The select
 * helper builds a SelectDataQuery, runs it with selectSync and turns the result into one string
 * such as "3: Ann Bob", so each check is a single string compare. The offline test cuts
 * connectivity through Robolectric's ConnectivityManager shadow and a broadcast. When the
 * connection returns, it runs each started OfflineSubmitService by hand so the queued changes
 * reach the server inside the test. Each test calls TestUtils.launch before it gets the manager
 * singleton.
 */
package com.solrafen.snappii.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.TestUtils;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.service.OfflineSubmitService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Datasource rows in the local database, and remote changes queued while offline. */
@RunWith(RobolectricTestRunner.class)
public class DataSourceManagerTest {
    /**
     * Starts the stub server for each test; the remote test reads its row store to count the rows
     * that reached it.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Pairs up alternating key and value arguments, e.g. row("customer", "Ann", "quantity", "10")
     * gives {customer=Ann, quantity=10}; an odd number of arguments throws on the last key.
     */
    static Map<String, String> row(String... pairs) {
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) values.put(pairs[i], pairs[i + 1]);
        return values;
    }

    /**
     * A null fieldId gives an item with no field, as the bracket items use; otherwise the field id
     * is passed to DataField twice, with the type "text".
     */
    static WhereItem where(String fieldId, AdvancedSearchCondition condition, String value, String logic) {
        return new WhereItem(fieldId == null ? null : new DataField(fieldId, fieldId, "text"), condition, value, logic);
    }

    /**
     * The result reads as the total, a colon, then a space and one value for each item on the
     * page: the customer column for datasource 2 and the name column for any other. The assertions
     * show that start is a page number, not a row offset, and that a page size of 0 returns every
     * match.
     */
    static String select(int ds, int page, int size, String sortField, WhereItem... where) throws Exception {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(ds);
        query.setStart(page);
        query.setPageSize(size);
        query.setWhereItems(Arrays.asList(where));
        // With no sort field the query gets no sort options; otherwise it sorts on that one field,
        // descending.
        if (sortField != null) {
            SortOption sort = new SortOption();
            sort.setFieldId(sortField);
            sort.setSortType("DESC");
            sort.setChecked(true);
            query.setSortOptions(Collections.singletonList(sort));
        }
        DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query);
        StringBuilder out = new StringBuilder().append(result.getTotal()).append(':');
        for (DatasourceItem item : result.getItems()) {
            out.append(' ').append(item.getRawValues().get(ds == 2 ? "customer" : "name"));
        }
        return out.toString();
    }

    @Test
    public void localRowsAreStoredSelectedUpdatedAndRemoved() throws Exception {
        TestUtils.launch();
        DataSourceManager manager = DataSourceManager.getInstance();
        // Keeps the primary key returned by add so that Ann's row can be updated later.
        String ann = manager.add(2, row("customer", "Ann", "product", "tea", "quantity", "10")).getPrimaryKey();
        manager.add(2, row("customer", "Bob", "product", "tea", "quantity", "9"));
        manager.add(2, row("customer", "Cid", "product", "coffee", "quantity", "2"));
        // Dee has no quantity, so she sorts after both numeric tea rows and matches the IS NULL
        // item below.
        manager.add(2, row("customer", "Dee", "product", "tea"));
        WhereItem tea = where("product", AdvancedSearchCondition.EQUALS, "tea", "AND");
        // quantity is numeric: 10 sorts above 9; pages hold two rows.
        assertEquals("3: Ann Bob", select(2, 0, 2, "quantity", tea));
        // Page 1 of size 2 holds the third tea row in quantity order (10, 9, none), which is Dee,
        // while the total stays 3.
        assertEquals("3: Dee", select(2, 1, 2, "quantity", tea));
        // (product = coffee OR quantity IS NULL) AND customer contains "e"
        assertEquals("1: Dee", select(2, 0, 0, null,
                where(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"),
                where("product", AdvancedSearchCondition.EQUALS, "coffee", "OR"),
                where("quantity", AdvancedSearchCondition.IS_NULL, "", "OR"),
                where(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"),
                where("customer", AdvancedSearchCondition.CONTAINS, "e", "AND")));
        // A value with a quote is a parameter, not SQL.
        assertEquals("0:", select(2, 0, 0, null, where("customer", AdvancedSearchCondition.EQUALS, "x' OR '1'='1", "AND")));

        // Lowering Ann's quantity from 10 to 1 puts her below Bob's 9 in the descending sort.
        assertTrue(manager.update(2, ann, row("quantity", "1")).isSuccess());
        assertEquals("3: Bob Ann", select(2, 0, 2, "quantity", tea));
        // Updating a key that matches no row does not throw; it returns a failed result whose
        // error names the key.
        DataSourceAddResult missing = manager.update(2, "no-such-key", row("quantity", "1"));
        assertFalse(missing.isSuccess());
        assertEquals("No record no-such-key", missing.getError());

        // Deletes every datasource-2 row whose customer is Bob or Cid, leaving Ann and Dee; sorted
        // by customer descending, Dee comes first.
        manager.remove(RemoveDataQuery.createForValues(2, "customer", Arrays.asList("Bob", "Cid")), null);
        assertEquals("2: Dee Ann", select(2, 0, 0, "customer"));
    }

    /**
     * Sets the shadowed active network to the given info, or to null when offline, then broadcasts
     * CONNECTIVITY_ACTION. It idles the main looper so the receivers handle the change before the
     * caller goes on.
     */
    static void setConnected(boolean connected, NetworkInfo network) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(connected ? network : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void remoteChangesMadeOfflineAreSentWhenBackOnline() throws Exception {
        TestUtils.launch();
        Application app = RuntimeEnvironment.getApplication();
        // Keeps the network info the emulated device starts with, so the same object can be
        // restored when the device goes back online.
        NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        DataSourceManager manager = DataSourceManager.getInstance();
        setConnected(false, network);
        // An add to the remote datasource while offline is reported as pending and still gets a
        // primary key, which the next update uses.
        DataSourceAddResult added = manager.add(1, row("name", "Dates", "price", "4.00", "category", "fruit"));
        assertTrue(added.isPending());
        assertTrue(manager.update(1, added.getPrimaryKey(), row("price", "4.50")).isPending());
        // An update to a key with no row while offline; its result is not checked.
        manager.update(1, "999", row("price", "1"));
        // Offline, the local copy answers; a query that must not use it is refused.
        assertEquals("1: Dates", select(1, 0, 0, null, where("price", AdvancedSearchCondition.EQUALS, "4.50", "AND")));
        SelectDataQuery fresh = new SelectDataQuery();
        fresh.setDataSourceId(1);
        // A query that forbids the cache cannot be answered offline, so selectSync throws an
        // IOException naming the datasource.
        fresh.setAllowSelectFromCache(false);
        try {
            manager.selectSync(fresh);
            fail();
        } catch (IOException e) {
            assertEquals("Datasource 1 can't be read while offline", e.getMessage());
        }
        // The server still holds its three rows, so nothing was sent while offline.
        assertEquals(3, server.getServer().getCommands().getRows(1).size());

        setConnected(true, network);
        Intent started;
        // Drains every started service and runs only OfflineSubmitService intents, synchronously
        // through an intent-service controller, so the queued changes are sent before the next
        // assertion.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (OfflineSubmitService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildIntentService(OfflineSubmitService.class, started).create().handleIntent();
            }
        }
        assertEquals(0, manager.getStore().countPending());
        // Sent with the server's key: the server has the row as changed offline, and answers it.
        assertEquals("1: Dates", select(1, 0, 0, null, where("price", AdvancedSearchCondition.EQUALS, "4.50", "AND"),
                where("category", AdvancedSearchCondition.EQUALS, "fruit", "AND")));
        // The server gains exactly one row (3 to 4): the offline add, which already carries its
        // offline price change.
        assertEquals(4, server.getServer().getCommands().getRows(1).size());
    }
}
