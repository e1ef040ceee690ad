/*
 * Tests DataSourceManager against three stores: local data sources defined in LOCAL, remote data
 * sources from the demo config served by the local backend, and the shadow copy used while
 * offline. Each test starts from the same state: the backend is running, the config is reloaded,
 * the manager's cache is empty and the local store is wiped. The listener collects invalidation
 * events as "reason [keys]" strings in the list heard, which lets tests check which writes raised
 * events and in what order. Asynchronous selects are turned into plain values by selectAsync,
 * which waits on the main looper.
 */
package com.solrafen.snappii.database;

import static com.solrafen.snappii.database.DataTestSupport.where;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.common.collect.ImmutableMap;
import com.j256.ormlite.dao.Dao;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.Waiting;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.relationship.RelationshipUtils;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.Aggregates;
import com.solrafen.snappii.utils.DataSourceEnums.AggregateFunctionType;
import com.solrafen.snappii.utils.GroupByClause;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** DataSourceManager over the local store, the backend stand-in, the TTL cache and the offline shadow copy. */
@RunWith(RobolectricTestRunner.class)
public class DataSourceManagerTest {
    // Local 9001 notes and 9002 tags; 9003 joins a tag (currentId) to note names (relatedId).
    private static final String LOCAL = "[{id:9001,fields:[{id:'name'},{id:'qty',fieldType:'numeric'},{id:'kind'}],"
            + "relationships:[{id:'tn',type:'MANY_TO_MANY',parentDataSourceId:9002,childDataSourceId:9001,"
            + "parentIdField:'tag',childIdField:'name',junctionTableId:9003}]},"
            + "{id:9002,fields:[{id:'tag'}]},{id:9003,fields:[{id:'currentId'},{id:'relatedId'}]}]";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<String>();
    /**
     * Stores each event as its reason followed by the key list, for example "RECORD_ADDED [k]", so
     * tests can compare the whole sequence with one assertEquals.
     */
    private final DataSourceInvalidateListener listener = (id, reason, keys) -> heard.add(reason + " " + keys);
    private DataSourceManager manager;

    @Before
    public void setUp() throws Exception {
        // The backend must run before the config is loaded and before any remote select, because
        // startBackend sets the base URL property.
        Waiting.startBackend();
        DataTestSupport.loadDemoConfig(LOCAL, "[]");
        manager = DataSourceManager.getInstance();
        // DataSourceManager is a singleton, so its cached selects would otherwise carry over from
        // earlier tests.
        manager.clearCache();
        LocalDataSourceHelper local = LocalDataSourceHelper.getHelper(context);
        local.clearAll();
        local.close();
        // Listens only on the local notes (9001) and the remote order items (2004); writes to the
        // other data sources are not recorded in heard.
        manager.registerInvalidateListener(listener, 9001, 2004);
    }

    @After
    public void tearDown() {
        // Unregistering here keeps listeners from earlier tests off the shared manager, where they
        // would otherwise keep filling lists that no longer matter.
        manager.unregisterInvalidateListener(listener, 9001, 2004);
        manager.clearCache();
    }

    private static WhereItem eq(String fieldId, String value) {
        return where(fieldId, "text", AdvancedSearchCondition.EQUALS, value, "AND");
    }

    /**
     * Copies the where items into an ArrayList because the filter test later inserts bracket items
     * into the list, which the fixed-size list from Arrays.asList would not allow.
     */
    private static SelectDataQuery query(int dataSourceId, WhereItem... where) {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dataSourceId);
        query.setWhereItems(new ArrayList<WhereItem>(Arrays.asList(where)));
        return query;
    }

    /**
     * Casts to a select result and takes one raw value per item, in the order returned, so the
     * list also checks row order.
     */
    private static List<String> column(DataSourceOperationResult result, String fieldId) {
        return ((DataSourceSelectResult) result).getItems().stream().map(item -> item.getRawValues().get(fieldId)).collect(Collectors.toList());
    }

    /**
     * Either callback adds to the same list, so the method waits for whichever comes first, then
     * asserts that exactly one arrived. Callers check whether the returned object is an Exception
     * to tell a failure from a result.
     */
    private Object selectAsync(SelectDataQuery query) throws Exception {
        final List<Object> answers = new ArrayList<Object>();
        manager.select(query, new AsyncHandler<DataSourceSelectResult>() {
            @Override
            public void onSuccess(DataSourceSelectResult result) {
                answers.add(result);
            }

            @Override
            public void onError(Exception e) {
                answers.add(e);
            }
        });
        Waiting.until(() -> !answers.isEmpty());
        assertEquals("one answer", 1, answers.size());
        return answers.get(0);
    }

    private int count(SelectDataQuery query) throws Exception {
        return ((DataSourceSelectResult) selectAsync(query)).getItems().size();
    }

    /**
     * Kind x holds a (1), c (3) and e (10); kind y holds b (2) and d (4). The aggregate checks
     * below use these numbers: the x sum is 14, the y sum is 6 and the x average is 14/3.
     */
    private void addNotes() throws Exception {
        for (String[] note : new String[][]{{"a", "1", "x"}, {"b", "2", "y"}, {"c", "3", "x"}, {"d", "4", "y"}, {"e", "10", "x"}}) {
            manager.add(9001, ImmutableMap.of("name", note[0], "qty", note[1], "kind", note[2]));
        }
    }

    @Test
    public void localWritesAreStoredMergedAndHeardByListeners() throws Exception {
        LocalDataSourceHelper local = LocalDataSourceHelper.getHelper(context);
        // Written straight through the helper under a user id one above the current user's, so it
        // never reaches the listener, and its absence from the select shows that records are
        // filtered by user.
        local.add(9001, SnappiiApplication.getInstance().getUserInfo().getId() + 1, ImmutableMap.of("name", "another user's"));
        local.close();
        String a = manager.add(9001, ImmutableMap.of("name", "a", "qty", "1")).getSnappiiPrimaryKey();
        String b = manager.add(9001, ImmutableMap.of("name", "b")).getSnappiiPrimaryKey();
        manager.update(9001, a, ImmutableMap.of("qty", "5"));
        manager.remove(9001, b);
        DataSourceSelectResult result = manager.selectSync(query(9001));
        assertEquals(Arrays.asList("a"), column(result, "name"));
        assertEquals(Arrays.asList("5"), column(result, "qty"));
        // Each write raises exactly one event carrying its own key, in the order the writes were
        // made.
        assertEquals(Arrays.asList("RECORD_ADDED [" + a + "]", "RECORD_ADDED [" + b + "]",
                "RECORD_UPDATED [" + a + "]", "RECORD_DELETED [" + b + "]"), heard);
    }

    @Test
    public void localSelectsFilterSortPageAndAggregate() throws Exception {
        addNotes();
        WhereItem a = eq("name", "a");
        a.setComparator("OR");
        // The comparator on an item joins it to the next item, and AND binds tighter than OR, so
        // this reads as name=a OR (kind=x AND qty>2), which passes a, c (3) and e (10).
        SelectDataQuery query = query(9001, a, eq("kind", "x"), where("qty", "numeric", AdvancedSearchCondition.GREATER, "2", "AND"));
        query.setSortOptions(Arrays.asList(new SortOption("name", "ASC", true)));
        assertEquals(Arrays.asList("a", "c", "e"), column(manager.selectSync(query), "name"));
        // With a left bracket at the start and a right bracket after the kind item, the filter
        // becomes (name=a OR kind=x) AND qty>2, so a (qty 1) drops out and only c and e remain.
        query.getWhereItems().add(0, where(null, "text", AdvancedSearchCondition.LEFT_BRACKET, null, "AND"));
        query.getWhereItems().add(3, where(null, "text", AdvancedSearchCondition.RIGHT_BRACKET, null, "AND"));
        assertEquals(Arrays.asList("c", "e"), column(manager.selectSync(query), "name"));
        query = query(9001, eq("kind", "x"));
        query.setSortOptions(Arrays.asList(new SortOption("qty", "ASC", false), new SortOption("name", "DESC", true)));
        query.setPageSize(2);
        query.setStart(1);
        // Three notes are of kind x, but page size 2 with start 1 returns a single row, so start
        // counts whole pages (it skips 2 rows); under this sort, a is the last row.
        assertEquals(Arrays.asList("a"), column(manager.selectSync(query), "name"));
        // The total counts every match of the filter regardless of paging.
        assertEquals(3, manager.selectSync(query).getTotal());
        query.setPageSize(Integer.MAX_VALUE);
        query.setStart(0);
        query.setAggregateFunction(new AggregateFunction(AggregateFunctionType.LAST, null, "last"));
        // LAST with no field returns the whole last row in sort order, here note a with qty 1.
        assertEquals(Arrays.asList("1"), column(manager.selectSync(query), "qty"));
        query.setAggregateFunction(new AggregateFunction(AggregateFunctionType.AVG, "qty", "avg"));
        // The value goes under "result", not under the alias: (1 + 3 + 10) / 3 gives
        // 4.666666666666667.
        assertEquals(Arrays.asList("4.666666666666667"), column(manager.selectSync(query), "result"));
        query.getWhereItems().get(0).setQueryVarValue("single", "none");
        query.setAggregateFunction(new AggregateFunction(AggregateFunctionType.COUNT, null, "n"));
        // When no row has kind "none", COUNT still returns one row, with a result of "0", rather
        // than an empty list.
        assertEquals(Arrays.asList("0"), column(manager.selectSync(query), "result"));
        query = query(9001);
        query.setGroupBy(new GroupByClause(Arrays.asList(new DataField("kind", "text", false))));
        query.setAggregates(new Aggregates().add(new AggregateFunction(AggregateFunctionType.SUM, "qty", "total")));
        assertEquals(Arrays.asList("x", "y"), column(manager.selectSync(query), "kind"));
        // Sums come back as doubles, grouped by kind in order: x is 1+3+10 = 14.0 and y is 2+4 =
        // 6.0.
        assertEquals(Arrays.asList("14.0", "6.0"), column(manager.selectSync(query), "total"));
        query.setAggregates(new Aggregates());
        // With an empty Aggregates the group-by no longer merges rows, and all five notes come
        // back.
        assertEquals(5, manager.selectSync(query).getItems().size());
    }

    @Test
    public void anAnyItemJoinsTheWhereOfTheLocalTable() throws Exception {
        addNotes();
        WhereClause whereClause = new WhereClause();
        // The where clause is built on the record's raw fields column, so CONTAINS "10" matches
        // only note e, and the DEFAULT_VALUE item adds no restriction.
        whereClause.build(Arrays.asList(where(LocalDataSourceRecord.FIELDS_COLUMN, "text", AdvancedSearchCondition.CONTAINS, "10", "AND"),
                where(LocalDataSourceRecord.FIELDS_COLUMN, "text", AdvancedSearchCondition.DEFAULT_VALUE, null, "AND")));
        LocalDataSourceHelper local = LocalDataSourceHelper.getHelper(context);
        Dao<LocalDataSourceRecord, Integer> records = local.getDao(LocalDataSourceRecord.class);
        assertEquals(1, whereClause.makeWhereForOrm(records.queryBuilder().where()).countOf());
        local.close();
        // A numeric qty makes 10 > 4 true, whereas as text "10" sorts before "4", so e is found
        // only through numeric comparison.
        assertEquals(Arrays.asList("e"), column(manager.selectSync(query(9001, where("qty", "numeric", AdvancedSearchCondition.GREATER, "4", "AND"),
                where("name", "text", AdvancedSearchCondition.DEFAULT_VALUE, null, "AND"))), "name"));
    }

    @Test
    public void manyToManyChildrenAndRemovalsByQuery() throws Exception {
        addNotes();
        manager.add(9002, ImmutableMap.of("tag", "red"));
        // The link to blue joins a tag that was never added, so it must not affect the result for
        // red.
        for (String[] link : new String[][]{{"red", "a"}, {"red", "c"}, {"blue", "b"}}) {
            manager.add(9003, ImmutableMap.of("currentId", link[0], "relatedId", link[1]));
        }
        SelectDataQuery children = query(9001);
        children.setParentDataSourceItem(manager.selectSync(query(9002)).getItems().get(0));
        children.setSortOptions(Arrays.asList(new SortOption("name", "ASC", true)));
        // Through junction table 9003 the red tag reaches the names in relatedId, which are a and
        // c; b, linked only to blue, is left out.
        assertEquals(Arrays.asList("a", "c"), column(manager.selectSync(children), "name"));
        assertEquals("red", children.formatWhereClauses().getJSONObject(0).getJSONObject("queryVars").getString("single"));
        SelectDataQuery tags = query(9002);
        tags.setParentDataSourceItem(children.getParentDataSourceItem());
        // No relationship makes 9002 a child of another 9002 item, so no parent where clause is
        // built.
        assertNull(RelationshipUtils.getWereClause(tags));
        heard.clear();
        // Removes a and b in one call, and the result lists both primary keys.
        assertEquals(2, manager.remove(RemoveDataQuery.createForValues(9001, "name", Arrays.asList("a", "b")), null)
                .getAffectedPrimaryKeys().size());
        // Removes the kind-x notes that are left, c and e (a is already gone), so only d remains.
        assertEquals(2, manager.removeAll(9001, "kind", "x").getAffectedPrimaryKeys().size());
        assertEquals(Arrays.asList("d"), column(manager.selectSync(query(9001)), "name"));
        // Four records were removed but only two events arrived, one for each remove call.
        assertEquals(2, heard.size());
    }

    @Test
    public void remoteSelectsPageFilterAndAggregateOnTheServer() throws Exception {
        SelectDataQuery query = query(2001);
        query.setPageSize(3);
        // Start counts pages here as well: page 2 of size 3 skips six of the eight rows and leaves
        // two.
        query.setStart(2);
        DataSourceSelectResult result = (DataSourceSelectResult) selectAsync(query);
        assertEquals(2, result.getItems().size());
        assertEquals(8, result.getTotal());
        // The manager remembers the total reported by the last select of 2001.
        assertEquals(8, manager.getDatasourceTotalCount(2001));
        query = query(2001, eq("category", "Cafe"));
        query.setAggregateFunction(new AggregateFunction(AggregateFunctionType.COUNT, null, "n"));
        result = (DataSourceSelectResult) selectAsync(query);
        assertEquals("2", result.getItems().get(0).getValues().get("result").getTextValue());
        // Data source 2007 is the tracking table, which is also read in AwsWrapperTest; a
        // synchronous select returns all 12 of its rows.
        assertEquals(12, manager.selectSync(query(2007)).getItems().size());
    }

    @Test
    public void remoteRequestsThatCannotBeBuiltReportTheirError() throws Exception {
        // An order item built without its orderId field leaves the child query for 2004 without
        // the value it filters on, so the request cannot be built and the error comes back through
        // onError.
        DatasourceItem order = new DatasourceItem();
        order.setDataSourceId(2003);
        order.setSnappiiPrimaryKey("1");
        SelectDataQuery items = query(2004);
        items.setParentDataSourceItem(order);
        assertTrue("an order without its orderId", selectAsync(items) instanceof Exception);
        PackedDataQuery packed = new PackedDataQuery();
        packed.addQuery(items);
        final List<Exception> errors = new ArrayList<Exception>();
        // The same unbuildable query inside a packed request must also end in onError.
        manager.packedRequest(packed, new AsyncHandler<DataSourcePackedRequestResult>() {
            @Override
            public void onSuccess(DataSourcePackedRequestResult result) {
            }

            @Override
            public void onError(Exception e) {
                errors.add(e);
            }
        });
        Waiting.until(() -> !errors.isEmpty());
    }

    @Test
    public void remoteWritesFollowTheParentAndRefreshTheCachedSelect() throws Exception {
        SelectDataQuery items = query(2004);
        items.setParentDataSourceItem(manager.selectSync(query(2003, eq("orderId", "o-1001"))).getItems().get(0));
        List<String> before = column((DataSourceSelectResult) selectAsync(items), "orderId");
        assertEquals(Collections.nCopies(before.size(), "o-1001"), before);
        // A write through the manager refreshes its cached select, so the next count already
        // includes Tea.
        String tea = manager.add(2004, ImmutableMap.of("orderId", "o-1001", "itemName", "Tea")).getSnappiiPrimaryKey();
        assertEquals(before.size() + 1, count(items));
        // Jam is added with the requestor directly, which bypasses the manager's cache and its
        // listeners.
        String jam = new NewSnappiiRequestor(context)
                .dataSourceAdd(AddDataQuery.create(2004, ImmutableMap.of("orderId", "o-1001", "itemName", "Jam"))).getSnappiiPrimaryKey();
        assertEquals("the cached answer", before.size() + 1, count(items));
        // Advancing the main looper by 61 seconds lets the cached select expire, so the next count
        // fetches again and includes Jam.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(before.size() + 2, count(items));
        manager.remove(2004, tea);
        manager.remove(2004, jam);
        assertEquals(before.size(), count(items));
        // Jam's add went around the manager and raised no event, but both removals went through it
        // and raised events.
        assertEquals(Arrays.asList("RECORD_ADDED [" + tea + "]", "RECORD_DELETED [" + tea + "]", "RECORD_DELETED [" + jam + "]"), heard);
    }

    @Test
    public void offlineWritesGoToTheShadowCopyAndWaitAsPendingQueries() throws Exception {
        final SelectDataQuery all = query(2002);
        final List<DatasourceItem> rows = manager.selectSync(all).getItems();
        // The shadow copy is filled in the background after the online select, so the test waits
        // until it holds every row before going offline.
        Waiting.until(() -> manager.selectSync(all, DataSourceManager.DataSourceType.SHADOW).getItems().size() == rows.size());
        PendingQueryHelper pending = PendingQueryHelper.getHelper(context);
        pending.deleteUnfinished();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app offline, so the writes below go to the shadow copy
        // and are queued.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        manager.remove(RemoveDataQuery.createForValues(2002, "name", Arrays.asList(rows.get(1).getRawValues().get("name"))), null);
        // The count now comes from the shadow copy, which already lacks the removed row.
        assertEquals(rows.size() - 1, count(all));
        manager.add(2002, ImmutableMap.of("name", "Tea"));
        manager.update(2002, rows.get(0).getPrimaryKey(), ImmutableMap.of("name", "Bread"));
        assertEquals(1, count(query(2002, eq("name", "Tea"))));
        assertEquals(1, count(query(2002, eq("name", "Bread"))));
        // One row removed and one added, so the total matches the starting count.
        assertEquals(rows.size(), count(all));
        // Data source 2006 was never selected while online, so the shadow copy has nothing for it
        // and the select fails.
        assertTrue("never loaded, so nothing to show", selectAsync(query(2006)) instanceof Exception);
        List<PendingQueryRecord> queued = pending.getUnfinished();
        assertEquals(ImmutableMap.of("name", "Tea"), ((AddDataQuery) queued.get(1).getQuery()).getValues());
        assertEquals(ImmutableMap.of("name", "Bread"), ((UpdateDataQuery) queued.get(2).getQuery()).getNewValues());
        // The queue keeps the writes in order, remove then add then update, at indexes 0, 1 and 2.
        assertEquals(3, queued.size());
        pending.deleteUnfinished();
        pending.close();
    }
}
