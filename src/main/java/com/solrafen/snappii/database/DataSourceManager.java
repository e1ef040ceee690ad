/*
 * Routes create, read, update and delete requests for configured data sources to one of several
 * back ends, and tells registered listeners about changes. A lazily built singleton holds a local
 * store, a shadow store, a remote back end, an offline back end and a DynamoDB reader, all behind
 * one private interface. Most calls look up the data source in the app config and pick a back end.
 * Local sources go to the local store. Remote ones go to the remote back end when connected;
 * otherwise they go to the offline back end, which writes to the shadow store and queues the query
 * as pending. Remote select results fill a shared TTL cache and are mirrored into the shadow
 * store, and writes through either remote path evict that data source's cache entries. Several
 * public write methods then pass the affected primary keys to the listeners registered for that
 * data source id.
 */
package com.solrafen.snappii.database;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseIntArray;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.j256.ormlite.misc.TransactionManager;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.relationship.Relationship;
import com.solrafen.snappii.database.relationship.RelationshipUtils;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.AwsWrapper;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.SValue;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.Aggregates;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.FavoritesUtils;
import com.solrafen.snappii.utils.GroupByClause;
import com.solrafen.snappii.utils.Utils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

public class DataSourceManager {

    private static final boolean USE_CACHE = true;

    /**
     * Handed to the cache constructor as its time to live: 1 * 60 * 1000 = 60 000.
     */
    private static final long CACHE_TTL = 1 * 60 * 1000;

    /**
     * Shared by the remote and offline back ends: remote selects put results here, both read from
     * it, and their writes evict every entry of the written data source.
     */
    private DataSourceCacheWithTTL cache;

    /**
     * Used only by the forced-type select and remove methods. GLOBAL and RUNTIME both resolve to
     * the remote back end.
     */
    public static enum DataSourceType {
        LOCAL, GLOBAL, RUNTIME, SHADOW
    }

    private static final String TAG = DataSourceManager.class.getSimpleName();

    private static DataSourceManager instance;

    /**
     * Data source id to listeners. A LinkedListMultimap keeps insertion order, so listeners are
     * called in the order they registered. registerInvalidateListener checks containsEntry first,
     * so a listener appears at most once per id.
     */
    private Multimap<Integer, DataSourceInvalidateListener> dataSourceInvalidateListeners;

    private LocalImplementation localImplementation;
    /**
     * Same class as the local store but backed by the shadow helper. Both remote back ends receive
     * it as their cached copy. Remote reads and writes are mirrored here, and offline writes land
     * only here.
     */
    private LocalImplementation shadowImplementation;
    private RemoteImplementation remoteImplementation;
    private RemoteOfflineImplementation remoteOfflineImplementation;
    private DynamoDbImplementation dynamoDbImplementation;

    /**
     * Total row count per data source id, written only by the remote async select for successful
     * results that have no aggregate function.
     */
    private SparseIntArray datasourceTotalCount;

    /**
     * The shadow store must be built before the offline and remote back ends, because their
     * constructors keep a reference to it as their cached copy.
     */
    private DataSourceManager() {
        dataSourceInvalidateListeners = LinkedListMultimap.create();
        Context context = SnappiiApplication.getContext();
        localImplementation = new LocalImplementation();
        localImplementation.setLocalDataSourceHelper(LocalDataSourceHelper.getHelper(context));
        shadowImplementation = new LocalImplementation();
        shadowImplementation.setLocalDataSourceHelper(ShadowDataSourceHelper.getHelper(context));
        remoteOfflineImplementation = new RemoteOfflineImplementation(shadowImplementation);
        dynamoDbImplementation = new DynamoDbImplementation();
        remoteImplementation = new RemoteImplementation(shadowImplementation);
        datasourceTotalCount = new SparseIntArray();
        cache = new DataSourceCacheWithTTL(CACHE_TTL);
    }

    /**
     * Builds the manager on the first call, which also opens both local helpers and creates the
     * network requestor. Later calls return the same object.
     */
    public static DataSourceManager getInstance() {
        if (instance == null) {
            instance = new DataSourceManager();
        }
        return instance;
    }

    /**
     * Returns 0 for an id that no remote select has recorded yet.
     */
    public int getDatasourceTotalCount(int datasourceId) {
        return datasourceTotalCount.get(datasourceId, 0);
    }

    /**
     * Uses pendingIsAllowed = true, so an add to a remote source while offline is written to the
     * shadow store and queued. On success, listeners get RECORD_ADDED with the single new primary
     * key, which is the shadow key in the offline case.
     */
    public DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws Exception {
        DataSourceAddResult result = getImplementation(dataSourceId, true).add(dataSourceId, values);
        if (result.isSuccess()) {
            notifyListeners(dataSourceId, DataSourceInvalidateListener.Reason.RECORD_ADDED, Arrays.asList(result.getSnappiiPrimaryKey()));
        }
        return result;
    }

    /**
     * The query's own cached-data flag decides routing here. A query that disallows cached data
     * goes to the remote back end even without a connection.
     */
    public DataSourceAddResult add(AddDataQuery query) throws Exception {
        int dataSourceId = query.getDataSourceId();
        DataSourceAddResult result = getImplementation(dataSourceId, query.isCanBePerformedOnCachedData()).add(query);
        if (result.isSuccess()) {
            notifyListeners(dataSourceId, DataSourceInvalidateListener.Reason.RECORD_ADDED, Arrays.asList(result.getSnappiiPrimaryKey()));
        }
        return result;
    }

    /**
     * Picks the back end for one data source. A remote source of type GEOTRACKING_DYNAMO_DB always
     * gets the DynamoDB reader, whatever the connection. Any other remote source gets the remote
     * back end if connected or if pending work is not allowed; otherwise it gets the offline back
     * end. Example: remote source, offline, pendingIsAllowed true → offline; same but false →
     * remote. Non-remote sources always get the local store.
     */
    private Implementation getImplementation(int datasourceId, boolean pendingIsAllowed) {
        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(datasourceId);
        Implementation implementation;

        if (dataSource.isRemote()) {
            if (dataSource.getType() == DataSource.Type.GEOTRACKING_DYNAMO_DB) {
                implementation = dynamoDbImplementation;
            } else {
                if(Utils.isConnected() || !pendingIsAllowed) {
                    implementation = remoteImplementation;
                } else {
                    implementation = remoteOfflineImplementation;
                }
            }
        } else {
            implementation = localImplementation;
        }
        return implementation;
    }

    @Deprecated
    public DataSourceSelectResult selectSync(SelectDataQuery query, DataSourceType forcedType) throws Exception {
        return getImplementationForType(forcedType).selectSync(query);
    }

    public void select(SelectDataQuery query, DataSourceType forcedType, AsyncHandler<DataSourceSelectResult> handler) {
        getImplementationForType(forcedType).select(query, handler);
    }

    /**
     * Resolves by the caller's forced type rather than by config. It does not look up the data
     * source and does not check connectivity, so a forced GLOBAL call goes to the remote back end
     * even while offline.
     */
    private Implementation getImplementationForType(DataSourceType type) {
        Implementation implementation = null;
        switch (type) {
            case GLOBAL:
            case RUNTIME:
                implementation = remoteImplementation;
                break;
            case LOCAL:
                implementation = localImplementation;
                break;
            case SHADOW:
                implementation = shadowImplementation;
                break;
        }
        return implementation;
    }

    /**
     * Sends RECORD_ADDED with an empty key list. Listeners are told the source changed without
     * being told which rows.
     */
    public void syncDatasourceWithListeners(int dataSourceId) {
        notifyListeners(dataSourceId, DataSourceInvalidateListener.Reason.RECORD_ADDED, new ArrayList<String>());
    }

    /**
     * Older routing rule used only by the async add. It has no DynamoDB branch and always allows
     * the offline path when disconnected.
     */
    private Implementation getImplementation(int datasourceId) {
        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(datasourceId);
        Implementation implementation;

        if (dataSource.isRemote()) {
            if (Utils.isConnected()) {
                implementation = remoteImplementation;
            } else {
                implementation = remoteOfflineImplementation;
            }
        } else {
            implementation = localImplementation;
        }
        return implementation;
    }

    /**
     * Goes straight to the forced back end and does not notify listeners.
     */
    @Deprecated
    public DataSourceRemoveResult remove(int dataSourceId, String key, DataSourceType forcedType) throws Exception {
        return getImplementationForType(forcedType).remove(dataSourceId, key);
    }

    /**
     * Notifies RECORD_DELETED with the caller's key, not with keys reported by the back end.
     */
    public DataSourceRemoveResult remove(int dataSourceId, String key) throws Exception {
        DataSourceRemoveResult result = getImplementation(dataSourceId, true).remove(dataSourceId, key);
        if (result.isSuccess()) {
            notifyListeners(dataSourceId, DataSourceInvalidateListener.Reason.RECORD_DELETED, Arrays.asList(key));
        }
        return result;
    }

    /**
     * Notifies RECORD_UPDATED with the single given key once the chosen back end reports success.
     */
    public DataSourceUpdateResult update(Integer dataSourceId, String primaryKey, Map<String, String> data) throws Exception {
        DataSourceUpdateResult result = getImplementation(dataSourceId, true).update(dataSourceId, primaryKey, data);
        if (result.isSuccess()) {
            notifyListeners(dataSourceId, DataSourceInvalidateListener.Reason.RECORD_UPDATED, Arrays.asList(primaryKey));
        }
        return result;
    }

    /**
     * The back end may answer through the handler and return a result as well. Listeners are told
     * only when a non-null, successful result comes back directly, and then with the keys that
     * result lists.
     */
    public DataSourceRemoveResult remove(RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler) {
        final DataSourceRemoveResult result = getImplementation(query.getDataSourceId(),
                query.isCanBePerformedOnCachedData()).remove(query, handler);
        if (result != null && result.isSuccess()) {
            notifyListeners(query.getDataSourceId(), DataSourceInvalidateListener.Reason.RECORD_DELETED,
                    result.getAffectedPrimaryKeys());
        }
        return result;
    }



    /**
     * Routes through the older routing rule and never notifies listeners. The result arrives only
     * through the handler.
     */
    public void add(int dataSourceId, Map<String, String> values, AsyncHandler<DataSourceAddResult> handler) {
        getImplementation(dataSourceId).add(dataSourceId, values, handler);
    }

    /**
     * Removes every child row whose childIdField equals parentIdFieldValue. Listeners get the keys
     * the back end reports as removed.
     */
    public DataSourceRemoveResult removeAll(int childDataSourceId, String childIdField, String parentIdFieldValue)
            throws Exception {
        final DataSourceRemoveResult result = getImplementation(childDataSourceId, true).removeAll(childDataSourceId, childIdField, parentIdFieldValue);
        if (result.isSuccess()) {
            notifyListeners(childDataSourceId, DataSourceInvalidateListener.Reason.RECORD_DELETED,
                    result.getAffectedPrimaryKeys());
        }
        return result;
    }

    /**
     * The query's cached-data flag decides routing. Offline, a remote source is answered from the
     * TTL cache or the shadow store.
     */
    public void select(SelectDataQuery query, AsyncHandler<DataSourceSelectResult> handler) {
        getImplementation(query.getDataSourceId(), query.isCanBePerformedOnCachedData()).select(query, handler);
    }

    public DataSourceSelectResult selectSync(SelectDataQuery query) throws Exception {
        return getImplementation(query.getDataSourceId(), query.isCanBePerformedOnCachedData()).selectSync(query);
    }

    /**
     * Unlike the key-based update, this variant does not notify listeners.
     */
    public DataSourceUpdateResult update(UpdateDataQuery query) throws IOException {
        return getImplementation(query.getDataSourceId(), query.isCanBePerformedOnCachedData()).update(query);
    }

    /**
     * Splits the packed query by back end and sends one request per group. Each group's success
     * merges its per-command results into one shared result under a lock, then removes that group
     * from the map under a second lock. Only the callback that empties the map calls the handler's
     * onSuccess. Example: two groups finish in any order; only the second completion reports. An
     * error from any group is passed straight to the handler. That group stays in the map, so
     * onSuccess is then not called. With no queries the loop never runs and the handler is not
     * called.
     */
    public void packedRequest(PackedDataQuery packedQuery, final AsyncHandler<DataSourcePackedRequestResult> handler) throws IOException {
        final Map<Implementation, Map<String, DataQueryBase>> queriesToImplementationMap = getPackedImplementationMap(packedQuery);
        final DataSourcePackedRequestResult packedRequestResult = new DataSourcePackedRequestResult();
        for (final Implementation implementation : queriesToImplementationMap.keySet()) {
            implementation.packedRequest(queriesToImplementationMap.get(implementation), new AsyncHandler<DataSourcePackedRequestResult>() {

                @Override
                public void onSuccess(DataSourcePackedRequestResult result) {
                    synchronized (packedRequestResult) {
                        for (String commandId : result.getResultsMap().keySet()) {
                            packedRequestResult.setResultFor(commandId, result.getResultsMap().get(commandId));
                        }
                    }
                    synchronized (queriesToImplementationMap) {
                        queriesToImplementationMap.remove(implementation);
                        if (queriesToImplementationMap.isEmpty()) {
                            handler.onSuccess(packedRequestResult);
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            });
        }
    }

    /**
     * Groups command ids by back end. The back ends are single instances that do not override
     * equals, so the map groups by identity. Example: commands a and c on local sources and b on a
     * remote source while online give {local: {a, c}, remote: {b}}.
     */
    private Map<Implementation, Map<String, DataQueryBase>> getPackedImplementationMap(PackedDataQuery packedQuery) {
        final Map<Implementation, Map<String, DataQueryBase>> queriesToImplementationMap = new HashMap<Implementation, Map<String,DataQueryBase>>();
        final Map<String, DataQueryBase> dataQueryBaseMap = packedQuery.getQueries();
        for (String commandId : dataQueryBaseMap.keySet()) {
            DataQueryBase query = dataQueryBaseMap.get(commandId);
            final Implementation impl = getImplementation(query.getDataSourceId(), query.isCanBePerformedOnCachedData());
            if (!queriesToImplementationMap.containsKey(impl)) {
                queriesToImplementationMap.put(impl, new HashMap<String, DataQueryBase>());
            }
            queriesToImplementationMap.get(impl).put(commandId, query);
        }
        return queriesToImplementationMap;
    }


    /**
     * The local store's clearCache does nothing. The remote call empties the shared TTL cache, and
     * the offline call wipes the shadow store's tables.
     */
    public void clearCache() {
        localImplementation.clearCache();
        remoteImplementation.clearCache();
        remoteOfflineImplementation.clearCache();
    }

    /**
     * With no ids, the listener is registered for every data source in the config at the time of
     * the call. Data sources added to the config later are not covered. Registering the same pair
     * twice has no effect.
     */
    public void registerInvalidateListener(DataSourceInvalidateListener listener, int... dataSourceIds) {
        if (dataSourceIds.length == 0) {
            // no ids given: listen to every data source of the config
            for (DataSource dataSource : SnappiiApplication.getConfig().getDataSources()) {
                if (!dataSourceInvalidateListeners.containsEntry(dataSource.getId(), listener)) {
                    dataSourceInvalidateListeners.put(dataSource.getId(), listener);
                }
            }
        } else {
            for (int dataSourceId : dataSourceIds) {
                if (!dataSourceInvalidateListeners.containsEntry(dataSourceId, listener)) {
                    dataSourceInvalidateListeners.put(dataSourceId, listener);
                }
            }
        }
    }

    /**
     * With no ids, the listener is removed from every configured data source. Removing a pair that
     * was never registered is a no-op.
     */
    public void unregisterInvalidateListener(DataSourceInvalidateListener listener, int... dataSourceIds) {
        if (dataSourceIds.length == 0) {
            for (DataSource dataSource : SnappiiApplication.getConfig().getDataSources()) {
                dataSourceInvalidateListeners.remove(dataSource.getId(), listener);
            }
        } else {
            for (int dataSourceId : dataSourceIds) {
                dataSourceInvalidateListeners.remove(dataSourceId, listener);
            }
        }
    }

    private DataSourceCacheWithTTL getCache() {
        return cache;
    }

    /**
     * Listeners run synchronously on the caller's thread, which may be a background thread for
     * writes made there. Multimap.get returns an empty collection for an unknown id, so nothing is
     * called.
     */
    private void notifyListeners(int invalidatedDataSourceId, DataSourceInvalidateListener.Reason reason,
                                 List<String> primaryKeys) {
        Collection<DataSourceInvalidateListener> listeners = dataSourceInvalidateListeners.get(invalidatedDataSourceId);
        if (listeners != null) {
            for (DataSourceInvalidateListener listener : listeners) {
                listener.onDataSourceInvalidated(invalidatedDataSourceId, reason, primaryKeys);
            }
        }
    }

    /**
     * Called from the remote back end's selects to mirror server rows into the shadow store.
     */
    private void putToShadowCopy(DataSourceSelectResult result) {
        shadowImplementation.putToShadowCopy(result);
    }

    /**
     * One contract shared by every back end, so the manager can route any operation without
     * knowing where the data lives.
     */
    private interface Implementation {
        public DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws IOException;

        public DataSourceAddResult add(AddDataQuery query) throws IOException;

        public void add(int dataSourceId, Map<String, String> values, AsyncHandler<DataSourceAddResult> handler);

        public DataSourceRemoveResult remove(int dataSourceId, String key) throws IOException;

        public DataSourceRemoveResult remove(RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler);

        public DataSourceRemoveResult removeAll(int childDataSourceId, String childIdField,
                                               String parentIdFieldValue) throws IOException;

        public void select(SelectDataQuery query, AsyncHandler<DataSourceSelectResult> handler);

        public DataSourceSelectResult selectSync(SelectDataQuery query) throws IOException;

        public DataSourceUpdateResult update(Integer dataSourceId, String primaryKey, Map<String, String> data)
                throws IOException;

        public DataSourceUpdateResult update(UpdateDataQuery query) throws IOException;

        public void packedRequest(Map<String, DataQueryBase> queriesList,
                                  AsyncHandler<DataSourcePackedRequestResult> handler) throws IOException;

        void clearCache();
    }

    /**
     * Serves queries from a database helper. Each select loads every row of the data source for
     * the current user, then filters, sorts, groups, aggregates and pages in memory. Deletes and
     * updates first run such a select to find the target keys.
     */
    private class LocalImplementation implements Implementation {
        private DataSourceHelperImpl localDataSourceHelper;

        LocalImplementation() {

        }

        public void setLocalDataSourceHelper(DataSourceHelperImpl localDataSourceHelper) {
            this.localDataSourceHelper = localDataSourceHelper;
        }

        /**
         * Empties every table of this helper. SQL errors are logged and not thrown, so callers
         * cannot tell whether the wipe succeeded.
         */
        public void clearAll() {
            try {
                localDataSourceHelper.clearAll();
            } catch (SQLException e) {
                Log.e(TAG, "on clearing local tables", e);
            }
        }

        @Override
        public DataSourceAddResult add(AddDataQuery query) throws IOException {
            try {
                return addLocal(query.getDataSourceId(), query.getValues());
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }

        @Override
        public DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws IOException {
            try {
                return addLocal(dataSourceId, values);
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }

        /**
         * Runs the synchronous add on an AsyncTask. The handler is called from doInBackground, so
         * it runs on the background thread, not on the UI thread.
         */
        @Override
        public void add(final int dataSourceId, final Map<String, String> values,
                        final AsyncHandler<DataSourceAddResult> handler) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
	                try {
		                DataSourceAddResult result = add(dataSourceId, values);
		                handler.onSuccess(result);
	                } catch (IOException e) {
		                e.printStackTrace();
		                handler.onError(e);
	                }

	                return null;
                }
            }.execute();
        }

        private DataSourceRemoveResult clearLocal(int dataSourceId) throws SQLException {
            localDataSourceHelper.clear(dataSourceId);
            DataSourceRemoveResult result = new DataSourceRemoveResult();
            result.setSuccess(true);
            return result;
        }

        @Override
        public DataSourceRemoveResult remove(int dataSourceId, String key) throws IOException {
            try {
                return removeLocal(dataSourceId, key);
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }

        /**
         * Mirrors a page of server rows into this store on a background thread, inside one ORMLite
         * transaction. Items whose primary key does not parse as an int are skipped. Rows flagged
         * deleted are collected and removed in one call after the loop; the rest are upserted.
         * Example: keys "7", "8" (deleted) and "x" → upsert 7, remove [8], ignore x. An empty
         * result does nothing. SQL errors are logged.
         */
        private void putToShadowCopy(final DataSourceSelectResult result) {
            if (!result.getItems().isEmpty()) {
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            TransactionManager.callInTransaction(localDataSourceHelper.getLocalConnectionSource(), new Callable<Object>() {
                                @Override
                                public Object call() throws Exception {
                                    // The data source id is taken from the first item and used for
                                    // all of them, so the page must come from a single data
                                    // source.
                                    int dataSourceId = result.getItems().get(0).getDataSourceId();
                                    List<Integer> toDelete = new ArrayList<Integer>();
                                    for (DatasourceItem newItem : result.getItems()) {
                                        boolean hasPrimaryKey = true;
                                        int snappiiPrimaryKey = 0;
                                        try {
                                            snappiiPrimaryKey = Integer.parseInt(newItem.getPrimaryKey());
                                        } catch (NumberFormatException ne) {
                                            hasPrimaryKey = false;
                                        }
                                        if (hasPrimaryKey) {
                                            if (newItem.isSnappiiIsDeleted()) {
                                                toDelete.add(snappiiPrimaryKey);
                                            } else {
                                                updateOrCreateLocal(dataSourceId, snappiiPrimaryKey, newItem.getRawValues());
                                            }
                                        }
                                    }
                                    removeLocal(dataSourceId, toDelete);
                                    return null;
                                }
                            });
                        } catch (SQLException e) {
                            Log.e(TAG, "on putToShadowCopy", e);
                        }
                        return null;
                    }
                }.execute();
            }
        }

        /**
         * Builds a select with the same where items and parent item, so the normal filter pipeline
         * picks the rows, then deletes them by key. The handler is not called; the result is only
         * returned. A SQL error yields a result with success false.
         */
        public DataSourceRemoveResult remove(final RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler) {
            DataSourceRemoveResult result = new DataSourceRemoveResult();
            try {
                SelectDataQuery selectStub = new SelectDataQuery();
                selectStub.setDataSourceId(query.getDataSourceId());
                selectStub.setWhereItems(query.getWhereItems());
                selectStub.setParentDataSourceItem(query.getParentDataSourceItem());
                result = removeLocal(selectStub);
            } catch (SQLException e) {
                result.setSuccess(false);
                Log.e(TAG, "on remove", e);
            }
            return result;
        }

        /**
         * Upsert under the current user's id with a caller-chosen primary key, so the shadow copy
         * keeps the server's keys.
         */
        private DataSourceUpdateResult updateOrCreateLocal(Integer dataSourceId, Integer primaryKey,
                                 Map<String, String> data) throws SQLException {
            Integer userId = SnappiiApplication.getInstance().getUserInfo().getId();
            localDataSourceHelper.updateOrCreate(dataSourceId, userId, primaryKey, data);
            final DataSourceUpdateResult result = new DataSourceUpdateResult();
            result.setSuccess(true);
            return result;
        }

        /**
         * Turns the child criteria into a removal query and reuses the query-based remove. SQL
         * errors come back as a failed result, not as an exception.
         */
        @Override
        public DataSourceRemoveResult removeAll(int childDataSourceId, String childIdField,
                                               String parentIdFieldValue) throws IOException {
            RemoveDataQuery removeDataQuery = RemoveDataQuery.createForChildren(childDataSourceId,
                    childIdField, parentIdFieldValue);
            return remove(removeDataQuery, null);
        }

      /**
       * Runs on the caller's thread; the handler is called before this method returns.
       */
      public void select(SelectDataQuery query, AsyncHandler<DataSourceSelectResult> handler) {
            try {
                DataSourceSelectResult dataSourceSelectResult = selectLocal(query);
                handler.onSuccess(dataSourceSelectResult);
            } catch (SQLException e) {
                handler.onError(e);
            }
        }

        @Override
        public DataSourceSelectResult selectSync(SelectDataQuery query) throws IOException {
            try {
                return selectLocal(query);
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }

        @Override
        public DataSourceUpdateResult update(Integer dataSourceId, String primaryKey, Map<String, String> data) throws IOException {
            try {
                return updateLocal(dataSourceId, Integer.valueOf(primaryKey), data);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        @Override
        public DataSourceUpdateResult update(UpdateDataQuery query) throws IOException {
            try {
                SelectDataQuery selectDataQuery = new SelectDataQuery();
                selectDataQuery.setDataSourceId(query.getDataSourceId());
                selectDataQuery.setWhereItems(query.getWhereItems());
                DataSourceSelectResult selectResult = selectLocal(selectDataQuery);
                List<String> affectedPrimaryKeys = new ArrayList<String>();
                for (DatasourceItem datasourceItem : selectResult.getItems()) {
                    String primaryKey = datasourceItem.getPrimaryKey();
                    updateLocal(datasourceItem.getDataSourceId(), Integer.valueOf(primaryKey), query.getNewValues());
                    affectedPrimaryKeys.add(primaryKey);
                }
                DataSourceUpdateResult result = new DataSourceUpdateResult();
                result.setSuccess(true);
                result.setAffectedPrimaryKeys(affectedPrimaryKeys);
                return result;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        /**
         * Runs the commands one by one in the background, dispatching by query class: select,
         * remove, update, then add. A command that fails, or whose class matches none of these,
         * gets no entry in the result. The handler is called from onPostExecute, on the UI thread.
         */
        @Override
        public void packedRequest(final Map<String, DataQueryBase> queriesMap,
                                  final AsyncHandler<DataSourcePackedRequestResult> handler) {
            new AsyncTask<Void, Void, DataSourcePackedRequestResult>() {
                @Override
                protected DataSourcePackedRequestResult doInBackground(Void... params) {

                    DataSourcePackedRequestResult result = new DataSourcePackedRequestResult();

                    for (String commandId : queriesMap.keySet()) {
                        DataQueryBase query = queriesMap.get(commandId);
                        DataSourceOperationResult operationResult = null;
                        try {
                            if (query instanceof SelectDataQuery) {
                                operationResult = selectSync((SelectDataQuery) query);
                            } else if (query instanceof RemoveDataQuery) {
                                operationResult = remove((RemoveDataQuery) query, null);
                            } else if (query instanceof UpdateDataQuery) {
                                operationResult = update((UpdateDataQuery) query);
                            } else if (query instanceof AddDataQuery) {
                                operationResult = add((AddDataQuery) query);
                            }
                        } catch (IOException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }

                        if (operationResult != null) {
                            result.setResultFor(commandId, operationResult);
                        }
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(DataSourcePackedRequestResult dataSourcePackedRequestResult) {
                    super.onPostExecute(dataSourcePackedRequestResult);
                    handler.onSuccess(dataSourcePackedRequestResult);
                }
            }.execute();
        }

        @Override
        public void clearCache() {
        }

        /**
         * Main read path. It loads all rows, adds key and deleted-flag columns, then applies in
         * order: parent filter, where items, sort, group-by with aggregates, and one aggregate
         * function. Then it pages the rows and converts each one to an item. The order matters,
         * because grouping and aggregation replace rows with summary records, and paging then
         * counts those summaries.
         */
        public DataSourceSelectResult selectLocal(SelectDataQuery query) throws SQLException {
            int dataSourceId = query.getDataSourceId();
            Config config = SnappiiApplication.getConfig();
            Integer loggedUserId = SnappiiApplication.getInstance().getUserInfo().getId();
            final DataSource dataSource = config.getDataSourceById(dataSourceId);
            Collection<DataSourceRecord> localRecords = selectAllFromDataSource(dataSource);
            for (DataSourceRecord localRecord : localRecords) {
                Map<String, String> dataMap = localRecord.getDataMap();
                // Puts the primary key and a constant "False" deleted flag into each row's map, so
                // where items and sorts can refer to them like ordinary fields.
                dataMap.put("snappii_primary_key", String.valueOf(localRecord.getSnappiiPrimaryKey()));
                dataMap.put("snappii_is_deleted", "False");
                localRecord.setDataMap(dataMap);
            }
            DatasourceItem parentDataSourceItem = query.getParentDataSourceItem();
            if (parentDataSourceItem != null && DatasourceItem.isItemValid(parentDataSourceItem)) {
                localRecords = performLocalFilterForParent(query.getDataSourceId(), localRecords, parentDataSourceItem);
            }
            final List<WhereItem> searchQueryItems = query.getWhereItems();
            if (searchQueryItems != null && !searchQueryItems.isEmpty()) {
                localRecords = performLocalAdvancedSearch(localRecords, query);
            }

            final List<SortOption> sortOptions = query.getSortOptions();
            if (sortOptions != null && !sortOptions.isEmpty()){
                localRecords = performLocalSort(localRecords, sortOptions);
            }

            final GroupByClause groupByClause = query.getGroupBy();
            final Aggregates aggregates = query.getAggregates();
            if (groupByClause != null && aggregates != null) {
                localRecords = performLocalGroupByAndAggregate(localRecords, groupByClause, aggregates);
            }

            AggregateFunction aggregateFunction = query.getAggregateFunction();
            // The query must carry an aggregate function object, because its type is read
            // unconditionally. NONE skips this step.
            DataSourceEnums.AggregateFunctionType aggregateFunctionType = aggregateFunction.getFunctionType();
            if (aggregateFunctionType != DataSourceEnums.AggregateFunctionType.NONE) {
                localRecords = performLocalAggregate(localRecords, aggregateFunction);
            }

            final DataSourceSelectResult dataSourceSelectResult = new DataSourceSelectResult();
            dataSourceSelectResult.setSuccess(true);
            // The total is taken after filtering and aggregation but before paging, so it counts
            // every match, not just the page.
            dataSourceSelectResult.setTotal(localRecords.size());

            // start is a page index: the first row is pageSize * start. Example: pageSize 20,
            // start 2 with 45 matches → rows 40 to 44, end clamped by Math.min to 45, total 45. A
            // start past the end gives an empty page.
            int start=query.getPageSize()*query.getStart();
            int end=Math.min(query.getPageSize()+start, localRecords.size());
            // The filter steps return lazy Collections2 views without index access. Copying to a
            // list evaluates each predicate once and allows get(i).
            ArrayList<DataSourceRecord> copy = new ArrayList<DataSourceRecord>(localRecords);
            for(int i=start;i<end;i++) {
                DatasourceItem datasourceItem = getDatasourceItem(dataSource, copy.get(i),query.getAggregates());
                datasourceItem.setParentItem(parentDataSourceItem);
                dataSourceSelectResult.getItems().add(datasourceItem);
            }
            return dataSourceSelectResult;
        }

        /**
         * Loads all rows of the data source for the current user. For FAVORITES sources, rows
         * whose favoritesMode is "Reference" have their mapped fields filled from the item they
         * point to. The real items are loaded in one call and indexed by
         * "dataSourceId_primaryKey". Each mapping entry copies a parent field into a favorites
         * field, using "" when the parent lacks it. Example: parentDataSourceId 5,
         * referencePrimaryKey 12 → key "5_12".
         */
        private List<DataSourceRecord> selectAllFromDataSource(final DataSource dataSource) throws SQLException {
            List<DataSourceRecord> recordList;
            Integer userId = SnappiiApplication.getInstance().getUserInfo().getId();
            if (dataSource.getType() == DataSource.Type.FAVORITES) {
                recordList = localDataSourceHelper.select(dataSource.getId(), userId);
                List<DataSourceRecord> referenceFavoritesRecord = new ArrayList<DataSourceRecord>();
                List<DatasourceItem> referenceFavoritesFakeItems = new ArrayList<DatasourceItem>();
                for (DataSourceRecord favoritesRecord : recordList) {
                    final Map<String, String> dataMap = favoritesRecord.getDataMap();
                    final String modeField = dataMap.get("favoritesMode");
                    if("Reference".equals(modeField)) {
                        referenceFavoritesRecord.add(favoritesRecord);
                        DatasourceItem item = new DatasourceItem();
                        // parentDataSourceId and referencePrimaryKey must be numeric, since
                        // Integer.valueOf throws otherwise. The round trip also normalises a value
                        // such as "012" to "12", so it matches the index key.
                        final Integer parentDatasourceId = Integer.valueOf(dataMap.get("parentDataSourceId"));
                        item.getRawValues().put("parentDataSourceId", String.valueOf(parentDatasourceId));
                        final Integer referencePrimaryKey = Integer.valueOf(dataMap.get("referencePrimaryKey"));
                        item.getRawValues().put("referencePrimaryKey", String.valueOf(referencePrimaryKey));
                        item.getRawValues().put("referenceMapping", dataMap.get("referenceMapping"));
                        referenceFavoritesFakeItems.add(item);
                    }
                }
                if(!referenceFavoritesFakeItems.isEmpty()) {
                    List<DatasourceItem> referencedRealItems = FavoritesUtils.loadReferencedItems(referenceFavoritesFakeItems);
                    HashMap<String, DatasourceItem> realItemsMap = new HashMap<String, DatasourceItem>();
                    for (DatasourceItem realItem : referencedRealItems) {
                        final int dataSourceId = realItem.getDataSourceId();
                        final String parentPk = realItem.getPrimaryKey();
                        realItemsMap.put(String.valueOf(dataSourceId) + "_" + parentPk, realItem);
                    }
                    for (DataSourceRecord favoritesRecord : referenceFavoritesRecord) {
                        final Map<String, String> dataMap = favoritesRecord.getDataMap();
                        Integer parentDatasourceId = Integer.valueOf(dataMap.get("parentDataSourceId"));
                        Integer referencePrimaryKey = Integer.valueOf(dataMap.get("referencePrimaryKey"));
                        DatasourceItem realItem = realItemsMap.get(String.valueOf(parentDatasourceId) + "_" + referencePrimaryKey);
                        // A reference whose target was not loaded keeps its stored field values
                        // unchanged.
                        if(realItem != null) {
                            String mappingString = dataMap.get("referenceMapping");
                            final Map<String, String> mapping = FavoritesUtils.parseMapping(mappingString);
                            for (Map.Entry<String, String> mappingEntry : mapping.entrySet()) {
                                final String favoritesFieldName = mappingEntry.getKey();
                                final String parentFieldName = mappingEntry.getValue();
                                String parentFieldValue = realItem.getRawValues().get(parentFieldName);
                                if (parentFieldValue == null) {
                                    parentFieldValue = "";
                                }
                                dataMap.put(favoritesFieldName, parentFieldValue);
                            }
                            favoritesRecord.setDataMap(dataMap);
                        }
                    }
                }
            } else {
                recordList = localDataSourceHelper.select(dataSource.getId(), userId);
            }

            return recordList;
        }

        /**
         * Sorts a copy by the first checked option for which both rows have a value. An option
         * where either value is null is skipped in favour of the next one. Values compare as
         * strings, so "10" sorts before "9". Any sort type other than "ASC" sorts descending. Rows
         * equal on every usable option keep their order, because the sort is stable.
         */
        private List<DataSourceRecord> performLocalSort(Collection<DataSourceRecord> localRecords, final List<SortOption> sortOptions) {
            List<DataSourceRecord> temp = new ArrayList<DataSourceRecord>(localRecords);
            Collections.sort(temp, new Comparator<DataSourceRecord>() {
                @Override
                public int compare(DataSourceRecord first, DataSourceRecord second) {
                    for (int i = 0; i < sortOptions.size(); i++) {
                        SortOption sortOption = sortOptions.get(i);
                        if (sortOption.isChecked()) {
                            final String fieldId = sortOption.getFieldId();
                            String firstValue = first.getDataMap().get(fieldId);
                            String secondValue = second.getDataMap().get(fieldId);
                            if (firstValue == null || secondValue == null) {
                                continue;
                            }
                            return "ASC".equals(sortOption.getSortType()) ? firstValue.compareTo(secondValue) : secondValue.compareTo(firstValue);
                        }
                    }
                    return 0;
                }
            });
            return temp;
        }

        /**
         * Only the first group-by field and the first aggregate function are used. If either list
         * is empty, the rows are returned unchanged. Each distinct group value becomes one record
         * holding that value and the aggregate's result under the function's field name. Example:
         * cities A, A, B with COUNT named "n" → {city: A, n: 2}, {city: B, n: 1}. Multimaps.index
         * keeps the order of first appearance and rejects null keys, so every row needs a value
         * for the group field.
         */
        private Collection<DataSourceRecord> performLocalGroupByAndAggregate(Collection<DataSourceRecord> localRecords, final GroupByClause groupByClause, final Aggregates aggregates) {
            if (!groupByClause.getFields().isEmpty() && !aggregates.getAggregateFunctions().isEmpty()) {
                final DataField groupByField = groupByClause.getFields().get(0);
                Multimap<String, DataSourceRecord> grouped = Multimaps.index(localRecords, new Function<DataSourceRecord, String>() {
                    @Override
                    public String apply(DataSourceRecord input) {
                        return input.getDataMap().get(groupByField.getId());
                    }
                });
                Iterator<Map.Entry<String, AggregateFunction>> aggregateFunctionIterator = aggregates.getAggregateFunctions().entrySet().iterator();
                Map.Entry<String, AggregateFunction> entry = aggregateFunctionIterator.next();
                AggregateFunction aggregateFunction = entry.getValue();

                Collection<DataSourceRecord> result = new ArrayList<DataSourceRecord>();
                for (String key : grouped.asMap().keySet()) {
                    Map<String, String> dataMap = new HashMap<String, String>();
                    dataMap.put(groupByField.getId(), key);
                    Collection<DataSourceRecord> aggregateRecords = performLocalAggregate(grouped.get(key), aggregateFunction);
                    for (DataSourceRecord aggregateRecord : aggregateRecords) {
                        String value = aggregateRecord.getDataMap().get("result");
                        dataMap.put(aggregateFunction.getFieldName(), value);
                    }
                    LocalDataSourceRecord resultRecord = new LocalDataSourceRecord();
                    resultRecord.setDataMap(dataMap);
                    result.add(resultRecord);
                }
                localRecords = result;
            }
            return localRecords;
        }

        /**
         * Reduces rows to one record whose "result" key holds the answer, except FIRST or LAST
         * without an affected field, which return that whole row. Empty input gives "0" for COUNT,
         * MIN, MAX, SUM and AVG; FIRST, LAST and NONE return the empty input. MIN, MAX, SUM and
         * AVG parse the affected field with Double.parseDouble, which throws on a missing or
         * non-numeric value. Example: "2", "4", "9" → SUM "15.0", AVG "5.0", COUNT "3".
         */
        private Collection<DataSourceRecord> performLocalAggregate(Collection<DataSourceRecord> localRecords, AggregateFunction aggregateFunction) {
            DataSourceEnums.AggregateFunctionType aggregateFunctionType = aggregateFunction.getFunctionType();
            if (localRecords.isEmpty()) {
                switch (aggregateFunctionType) {
                    case LAST:
                    case FIRST:
                    case NONE:
                        break;
                    default:
                        localRecords = getSingleValueAggregateResult("0");
                }
            } else {
                String affectedFieldId = aggregateFunction.getAffectedField();
                List<DataSourceRecord> temp = new ArrayList<DataSourceRecord>(localRecords);

                if (aggregateFunctionType == DataSourceEnums.AggregateFunctionType.COUNT) {
                    localRecords = getSingleValueAggregateResult(String.valueOf(temp.size()));
                } else if (aggregateFunctionType == DataSourceEnums.AggregateFunctionType.FIRST) {
                    if(StringUtils.isEmpty(affectedFieldId)) {
                        localRecords = getSingleItemAggregateResult(temp.get(0));
                    } else {
                        localRecords = getSingleValueAggregateResult(temp.get(0).getDataMap().get(affectedFieldId));
                    }

                } else if (aggregateFunctionType == DataSourceEnums.AggregateFunctionType.LAST) {
                    if(StringUtils.isEmpty(affectedFieldId)) {
                        localRecords = getSingleItemAggregateResult(temp.get(temp.size() - 1));
                    } else {
                        localRecords = getSingleValueAggregateResult(temp.get(temp.size() - 1).getDataMap().get(affectedFieldId));
                    }
                } else {
                    LocalAggregator<Double> aggregator;
                    switch (aggregateFunctionType) {
                        case MIN:
                            aggregator = new MinAgregator();
                            break;
                        case MAX:
                            aggregator = new MaxAgregator();
                            break;
                        case SUM:
                            aggregator = new SumAgregator();
                            break;
                        case AVG:
                            aggregator = new AvgAgregator();
                            break;
                        // NONE, or any type not listed above, returns the rows untouched.
                        default:
                            return localRecords;
                    }
                    for (DataSourceRecord record : temp) {
                        Double value = Double.parseDouble(record.getDataMap().get(aggregateFunction.getAffectedField()));
                        aggregator.add(value);
                    }
                    localRecords = getSingleValueAggregateResult(aggregator.getResult().toString());
                }
            }
            return localRecords;
        }

        private Collection<DataSourceRecord> getSingleItemAggregateResult(DataSourceRecord dataSourceRecord) {
            Collection<DataSourceRecord> result = new ArrayList<DataSourceRecord>();
            result.add(dataSourceRecord);
            return result;
        }

        /**
         * Wraps a single value as a one-row record under the key "result", which the group-by step
         * reads back.
         */
        private Collection<DataSourceRecord> getSingleValueAggregateResult(String result) {
            LocalDataSourceRecord resultRecord = new LocalDataSourceRecord();
            Map<String, String> dataMap = new HashMap<String, String>();
            dataMap.put("result", result);
            resultRecord.setDataMap(dataMap);
            Collection<DataSourceRecord> records = new ArrayList<DataSourceRecord>();
            records.add(resultRecord);
            return records;
        }

        /**
         * Running reduction over parsed numeric values; add is called once per row before
         * getResult.
         */
        private abstract class LocalAggregator<T> {
            public abstract void add(T value);
            public abstract T getResult();
        }

        private class MaxAgregator extends LocalAggregator<Double> {
            /**
             * Starting at -Double.MAX_VALUE lets the first finite value replace it.
             * performLocalAggregate never reaches here with empty input.
             */
            private double max = -Double.MAX_VALUE;

            @Override
            public void add(Double value) {
                if (value > max) {
                    max = value;
                }
            }

            @Override
            public Double getResult() {
                return max;
            }
        }

        private class MinAgregator extends LocalAggregator<Double> {
            /**
             * Starts at Double.MAX_VALUE, so the first finite value replaces it.
             */
            private double min = Double.MAX_VALUE;

            @Override
            public void add(Double value) {
                if (value < min) {
                    min = value;
                }
            }

            @Override
            public Double getResult() {
                return min;
            }
        }

        private class SumAgregator extends LocalAggregator<Double> {
            private double sum = 0;

            @Override
            public void add(Double value) {
                sum+= value;
            }

            @Override
            public Double getResult() {
                return sum;
            }
        }

        private class AvgAgregator extends LocalAggregator<Double> {
            private double sum = 0;
            private int count = 0;
            @Override
            public void add(Double value) {
                sum+= value;
                count++;
            }

            @Override
            public Double getResult() {
                // The count guard returns 0.0 when nothing was added, instead of dividing by zero.
                return count > 0 ? sum / count : 0;
            }
        }

        /**
         * Keeps only rows related to the parent item. If the config defines no relationship
         * between the two data sources, the rows are returned unchanged. One-to-many and
         * one-to-one keep rows whose childIdField equals the parent's value. Many-to-many first
         * reads the junction source and keeps rows whose childIdField equals any junction
         * relatedId. If that junction read fails, it is logged and no filter is applied.
         */
        private Collection<DataSourceRecord> performLocalFilterForParent(int dataSourceId, Collection<DataSourceRecord> localRecords, DatasourceItem parentDataSourceItem) throws SQLException {
            Config config = SnappiiApplication.getConfig();
            DataSource dataSource = config.getDataSourceById(dataSourceId);
            DataSource parentDataSource = config.getDataSourceById(parentDataSourceItem.getDataSourceId());
            final Relationship relationshipForDataSources = RelationshipUtils.getRelationshipForDataSources(dataSource.getId(), parentDataSource.getId());
            if (relationshipForDataSources != null) {
                final String parentIdField = relationshipForDataSources.getParentIdField();
                // The parent item must hold a value for parentIdField. Otherwise the get returns
                // null and getTextValue throws.
                final String parentIdValue = parentDataSourceItem.getValues().get(parentIdField).getTextValue();
                final String childIdField = relationshipForDataSources.getChildIdField();
                Predicate<DataSourceRecord> filterPredicate = null;
                if (relationshipForDataSources.getType() == Relationship.Type.ONE_TO_MANY || relationshipForDataSources.getType() == Relationship.Type.ONE_TO_ONE) {
                    filterPredicate = new Predicate<DataSourceRecord>() {
                        @Override
                        public boolean apply(DataSourceRecord input) {
                            Map<String, String> dataMap = input.getDataMap();
                            final String childIdValue = dataMap.get(childIdField);
                            // StringUtils.equals treats two nulls as equal, so a child without the
                            // field matches a parent whose value is null.
                            return StringUtils.equals(parentIdValue, childIdValue);
                        }
                    };
                } else if (relationshipForDataSources.getType() == Relationship.Type.MANY_TO_MANY) {
                    SelectDataQuery junctionQuery = new SelectDataQuery();
                    junctionQuery.setDataSourceId(relationshipForDataSources.getJunctionTableId());
                    DataField currentIdField = new DataField();
                    currentIdField.setId("currentId");
                    WhereItem whereItem = new WhereItem(currentIdField);
                    whereItem.setCondition(AdvancedSearchCondition.EQUALS);
                    // Selects every junction row whose currentId equals the parent's value, in one
                    // page of Integer.MAX_VALUE rows starting at page 0.
                    whereItem.setQueryVarValue("single", parentIdValue);
                    junctionQuery.setWhereItems(Arrays.asList(whereItem));
                    junctionQuery.setPageSize(Integer.MAX_VALUE);
                    junctionQuery.setStart(0);
                    try {
                        // Goes through the manager's routing, so the junction rows may come from
                        // the remote server, the offline path or the local store, depending on
                        // that junction source.
                        final DataSourceSelectResult junctionRecords = DataSourceManager.this.selectSync(junctionQuery);
                        filterPredicate = new Predicate<DataSourceRecord>() {
                            @Override
                            public boolean apply(DataSourceRecord input) {
                                final Map<String, String> dataMap = input.getDataMap();
                                final String childIdValue = dataMap.get(childIdField);
                                for (DatasourceItem junctionItem : junctionRecords.getItems()) {
                                    final SValue relatedId = junctionItem.getValues().get("relatedId");
                                    if(relatedId.getTextValue().equals(childIdValue)) {
                                        return true;
                                    }
                                }
                                return false;
                            }
                        };
                    } catch (Exception e) {
                        Log.e(TAG, "Many to many filtering", e);
                    }
                }
                if(filterPredicate != null) {
                    // Collections2.filter returns a lazy view, so the predicate runs again each
                    // time the view is iterated.
                    localRecords = Collections2.filter(localRecords, filterPredicate);
                }
            }
            return localRecords;
        }

        private Collection<DataSourceRecord> performLocalSimpleSearch(Collection<DataSourceRecord> localRecords, SelectDataQuery query) {
            final String searchText = query.getSearchText();
            List<DataField> searchableFields = query.getSearchTextFields();

            Collection<DataSourceRecord> searched = new ArrayList<DataSourceRecord>();
            if (StringUtils.isNotBlank(searchText)) {
                for (DataField searchableField : searchableFields) {
                    final String searchableFieldId = searchableField.getId();

                    for (DataSourceRecord localRecord : localRecords) {
                        final String searchableFieldValue = localRecord.getDataMap().get(searchableFieldId);
                        if (!searched.contains(localRecord)) {
                            boolean compareResult;
                            switch (query.getSearchTextCondition()) {
                                case EQUALS:
                                    compareResult = StringUtils.equals(searchableFieldValue, searchText);
                                    break;
                                case NOT_EQUALS:
                                    compareResult = !StringUtils.equals(searchableFieldValue, searchText);
                                    break;
                                case CONTAINS:
                                    compareResult = StringUtils.containsIgnoreCase(searchableFieldValue, searchText);
                                    break;
                                case DOES_NOT_CONTAIN:
                                    compareResult = !StringUtils.containsIgnoreCase(searchableFieldValue, searchText);
                                    break;
                                default:
                                    compareResult = false;
                                    break;
                            }
                            if (compareResult) {
                                searched.add(localRecord);
                            }
                        }
                    }
                }
                localRecords = searched;
            }
            return localRecords;
        }

        /**
         * Builds the where clause once. If building fails, the error is logged and the rows are
         * returned unfiltered. A row whose evaluation throws is treated as not matching. The
         * result is a lazy view, evaluated again on each pass.
         */
        private Collection<DataSourceRecord> performLocalAdvancedSearch(Collection<DataSourceRecord> localRecords, SelectDataQuery query) {
            final List<WhereItem> searchQueryItems = query.getWhereItems();
            if(searchQueryItems != null && !searchQueryItems.isEmpty()) {
                final WhereClause whereClause = new WhereClause();
                try {
                    whereClause.build(searchQueryItems);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    return localRecords;
                }
                localRecords =  Collections2.filter(localRecords, new Predicate<DataSourceRecord>() {
                    @Override
                    public boolean apply(DataSourceRecord input) {
                        boolean matches;
                        try {
                            matches = whereClause.getResult(input);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                            matches = false;
                        }
                        return matches;
                    }
                });
            }

            return localRecords;
        }

        /**
         * Updates one row under the current user and reports that row's key as the only one
         * affected.
         */
        private DataSourceUpdateResult updateLocal(Integer dataSourceId, Integer primaryKey, Map<String, String> data) throws Exception {
            Integer userId = SnappiiApplication.getInstance().getUserInfo().getId();
            localDataSourceHelper.update(dataSourceId, userId, primaryKey, data);
            DataSourceUpdateResult result = new DataSourceUpdateResult();
            result.setSuccess(true);
            result.setAffectedPrimaryKeys(Arrays.asList(String.valueOf(primaryKey)));
            return result;
        }

        private DataSourceUpdateResult updateLocal(UpdateDataQuery query, Map<String, String> data) throws SQLException {
            Integer userId = SnappiiApplication.getInstance().getUserInfo().getId();
            SelectDataQuery selectDataQuery = new SelectDataQuery();
            selectDataQuery.setWhereItems(query.getWhereItems());
            selectDataQuery.setDataSourceId(query.getDataSourceId());
            selectDataQuery.setPageSize(Integer.MAX_VALUE);
            selectDataQuery.setStart(0);
            selectDataQuery.setParentDataSourceItem(query.getParentDataSourceItem());

            DataSourceSelectResult itemsToUpdate = selectLocal(selectDataQuery);
            List<Integer> primaryKeysToUpdate = new ArrayList<Integer>();
            for (DatasourceItem datasourceItem : itemsToUpdate.getItems()) {
                primaryKeysToUpdate.add(Integer.valueOf(datasourceItem.getPrimaryKey()));
            }
            List<String> affectedPrimaryKeys = new ArrayList<String>();
            for (Integer updatePk : primaryKeysToUpdate) {
                localDataSourceHelper.update(query.getDataSourceId(), userId, updatePk, data);
                affectedPrimaryKeys.add(String.valueOf(updatePk));
            }
            DataSourceUpdateResult result = new DataSourceUpdateResult();
            result.setSuccess(true);
            result.setAffectedPrimaryKeys(affectedPrimaryKeys);
            return result;
        }

        private DataSourceAddResult addLocal(AddDataQuery query) throws SQLException {
            return addLocal(query.getDataSourceId(), query.getValues());
        }

        /**
         * The helper assigns the new primary key, which is returned as a string.
         */
        private DataSourceAddResult addLocal(int dataSourceId, Map<String, String> values) throws SQLException {
            Integer userId = SnappiiApplication.getInstance().getUserInfo().getId();
            Integer newPrimaryKey = localDataSourceHelper.add(dataSourceId, userId, values);
            DataSourceAddResult result = new DataSourceAddResult();
            result.setSnappiiPrimaryKey(newPrimaryKey.toString());
            result.setSuccess(true);
            return result;
        }

        /**
         * Reuses the select pipeline, so removal honours the parent filter and where items.
         * Selected keys are converted with Integer.valueOf before deletion.
         */
        private DataSourceRemoveResult removeLocal(SelectDataQuery query) throws SQLException {

            DataSourceSelectResult itemsToRemove = selectLocal(query);
            List<Integer> primaryKeysToRemove = new ArrayList<Integer>();
            for (DatasourceItem datasourceItem : itemsToRemove.getItems()) {
                primaryKeysToRemove.add(Integer.valueOf(datasourceItem.getPrimaryKey()));
            }

            return removeLocal(query.getDataSourceId(), primaryKeysToRemove);
        }

        /**
         * Deletes all keys in one helper call. The affected keys echo the input list, so an empty
         * list reports success with no keys.
         */
        private DataSourceRemoveResult removeLocal(int dataSourceId, List<Integer> primaryKeysToRemove) throws SQLException {
            Integer userId = SnappiiApplication.getInstance().getUserInfo().getId();
            localDataSourceHelper.remove(dataSourceId, userId, primaryKeysToRemove);
            DataSourceRemoveResult result = new DataSourceRemoveResult();
            result.setSuccess(true);
            List<String> affectedPrimaryKeys = new ArrayList<String>();
            for (Integer primaryKey : primaryKeysToRemove) {
                affectedPrimaryKeys.add(String.valueOf(primaryKey));
            }
            result.setAffectedPrimaryKeys(affectedPrimaryKeys);
            return result;
        }

        /**
         * The key must be numeric, since Integer.valueOf throws otherwise.
         */
        private DataSourceRemoveResult removeLocal(int dataSourceId, String key) throws SQLException {
            Integer userId = SnappiiApplication.getInstance().getUserInfo().getId();
            localDataSourceHelper.remove(dataSourceId, userId, Integer.valueOf(key));
            DataSourceRemoveResult result = new DataSourceRemoveResult();
            result.setSuccess(true);
            result.setAffectedPrimaryKeys(Arrays.asList(key));
            return result;
        }

        /**
         * Adds "" for each configured field missing from the row, so every configured field
         * reaches the item. Null values are skipped. Each entry is passed both to the normal and
         * the aggregate fill. This writes into the record's own data map.
         */
        private DatasourceItem getDatasourceItem(DataSource dataSource, DataSourceRecord localRecord, Aggregates aggregates) {
            DatasourceItem datasourceItem = new DatasourceItem();
            Map<String, String> dataMap = localRecord.getDataMap();
            for (DataField dataField : dataSource.getFields()) {
                if(!dataMap.containsKey(dataField.getId())) {
                    dataMap.put(dataField.getId(), "");
                }
            }
            for (Map.Entry<String, String> entry : dataMap.entrySet()) {
                if(entry.getValue() == null) {
                    continue;
                }
                DataSourceUtils.fillDataSourceItem(dataSource, datasourceItem, entry.getKey(), entry.getValue());
                DataSourceUtils.fillAggregateDataSourceItem(dataSource, datasourceItem, aggregates, entry.getKey(), entry.getValue());
            }
            datasourceItem.setDataSourceId(localRecord.getDataSourceId());
            datasourceItem.setSnappiiUserId(String.valueOf(localRecord.getSnappiiUserId()));
            datasourceItem.setSnappiiLastUpdate(localRecord.getSnappiiLastUpdate());
            datasourceItem.setSnappiiPrimaryKey(String.valueOf(localRecord.getSnappiiPrimaryKey()));
            return datasourceItem;
        }
    }

    /**
     * Serves remote data sources while offline. Writes go to the shadow store and are recorded as
     * pending queries together with their shadow result. The result is flagged as on cached data,
     * and the source's TTL cache entries are evicted so later reads fall through to the shadow
     * copy. Reads use the TTL cache first, then the shadow store.
     */
    private class RemoteOfflineImplementation implements Implementation {

        private LocalImplementation cachedImplementation;

        private RemoteOfflineImplementation(LocalImplementation cachedImplementation) {
            this.cachedImplementation = cachedImplementation;
        }

        /**
         * Opens the pending-query helper for a single insert and closes it in finally. A failed
         * insert is logged, and the write is still reported to the caller.
         */
        private void addPendingQuery(DataQueryBase query, DataSourceOperationResult shadowResult) {
            PendingQueryHelper helper = PendingQueryHelper.getHelper(SnappiiApplication.getContext());
            try {
                helper.add(new PendingQueryRecord(query, shadowResult));
            } catch (SQLException e) {
                Log.e(TAG, "on add pending query", e);
            } finally {
                helper.close();
            }
        }

        @Override
        public DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws IOException {
            return add(AddDataQuery.create(dataSourceId, values));
        }

        @Override
        public DataSourceAddResult add(AddDataQuery query) throws IOException {
            // The shadow write runs first so the pending record can carry its result, such as the
            // key assigned locally.
            final DataSourceAddResult shadowResult = cachedImplementation.add(query);
            addPendingQuery(query, shadowResult);
            shadowResult.setOnCachedData(true);
            cache.removeByDataSourceId(query.getDataSourceId());
            return shadowResult;
        }

        /**
         * The handler is called from doInBackground, on the background thread.
         */
        public void add(final int dataSourceId, final Map<String, String> values,
                        final AsyncHandler<DataSourceAddResult> handler) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        DataSourceAddResult result = add(dataSourceId, values);
                        handler.onSuccess(result);
                    } catch (IOException e) {
                        e.printStackTrace();
                        handler.onError(e);
                    }

                    return null;
                }
            }.execute();
        }

        public DataSourceRemoveResult remove(int dataSourceId, String key) throws IOException {
            final DataSourceRemoveResult shadowResult = cachedImplementation.remove(dataSourceId, key);
            addPendingQuery(RemoveDataQuery.create(dataSourceId, key.toString()), shadowResult);
            shadowResult.setOnCachedData(true);
            cache.removeByDataSourceId(dataSourceId);
            return shadowResult;
        }

        /**
         * The handler goes to the shadow remove, which does not call it; the shadow result is
         * returned and queued.
         */
        public DataSourceRemoveResult remove(RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler) {
            DataSourceRemoveResult removeResult = cachedImplementation.remove(query, handler);
            addPendingQuery(query, removeResult);
            cache.removeByDataSourceId(query.getDataSourceId());
            return removeResult;
        }


        public DataSourceRemoveResult removeAll(int childDataSourceId, String childIdField,
                                               String parentIdFieldValue) throws IOException {
            final DataSourceRemoveResult shadowResult = cachedImplementation.removeAll(
                    childDataSourceId, childIdField, parentIdFieldValue);
            addPendingQuery(RemoveDataQuery.createForChildren(childDataSourceId, childIdField,
                    parentIdFieldValue), shadowResult);
            shadowResult.setOnCachedData(true);
            cache.removeByDataSourceId(childDataSourceId);
            return shadowResult;
        }

		/**
		 * Tries the TTL cache, then the shadow store. A shadow error goes to the handler. A null
		 * or empty item list is also reported as an error, "cannot load from cached copy", so an
		 * empty offline result never reaches onSuccess here.
		 */
		public void select(SelectDataQuery query, AsyncHandler<DataSourceSelectResult> handler) {
            DataSourceSelectResult result = cache.get(query);
            if(result == null) {
                try {
                    result = cachedImplementation.selectSync(query);
                } catch (Exception e) {
                    handler.onError(e);
                    return;
                }
            }
			if (result.getItems() == null || result.getItems().isEmpty()) {
				handler.onError(new Exception("cannot load from cached copy"));
				return;
			}
			result.setOnCachedData(true);
			handler.onSuccess(result);
		}

        @Override
        public DataSourceSelectResult selectSync(SelectDataQuery query) throws IOException {
            // Unlike the async select, an empty result is returned normally. A hit from the cache
            // is flagged on-cached-data on the cached object itself.
            DataSourceSelectResult result = cache.get(query);
            if(result == null) {
                result = cachedImplementation.selectSync(query);
            }
            result.setOnCachedData(true);
            return result;
        }

        @Override
        public DataSourceUpdateResult update(Integer dataSourceId, String primaryKey, Map<String, String> data) throws IOException {
            final DataSourceUpdateResult shadowResult = cachedImplementation.update(dataSourceId, primaryKey, data);
            addPendingQuery(UpdateDataQuery.create(dataSourceId, primaryKey, data), shadowResult);
            shadowResult.setOnCachedData(true);
            cache.removeByDataSourceId(dataSourceId);
            return shadowResult;
        }

        @Override
        public DataSourceUpdateResult update(UpdateDataQuery query) throws IOException {
            final DataSourceUpdateResult shadowResult = cachedImplementation.update(query);
            addPendingQuery(query, shadowResult);
            shadowResult.setOnCachedData(true);
            cache.removeByDataSourceId(query.getDataSourceId());
            return shadowResult;
        }

        /**
         * Runs every command against the shadow store. Then, on the UI thread, it queues each
         * successful write as pending, evicts its data source from the TTL cache and flags the
         * results as on cached data. Commands that failed have no entry in the results map, so
         * they are not queued.
         */
        @Override
        public void packedRequest(final Map<String, DataQueryBase> queriesMap,
                                  final AsyncHandler<DataSourcePackedRequestResult> handler) throws IOException {
            cachedImplementation.packedRequest(queriesMap, new AsyncHandler<DataSourcePackedRequestResult>() {
                @Override
                public void onSuccess(DataSourcePackedRequestResult result) {
                    final Map<String,DataSourceOperationResult> resultsMap = result.getResultsMap();
                    for (Map.Entry<String, DataSourceOperationResult> entry : resultsMap.entrySet()) {
                        final String commandId = entry.getKey();
                        DataQueryBase query = queriesMap.get(commandId);
                        DataSourceOperationResult shadowResult = entry.getValue();
                        if (query instanceof RemoveDataQuery || query instanceof UpdateDataQuery || query instanceof AddDataQuery) {
                            addPendingQuery(query, shadowResult);
                            cache.removeByDataSourceId(query.getDataSourceId());
                        } else if (query instanceof SelectDataQuery) {
                            SelectDataQuery selectDataQuery = (SelectDataQuery) query;
                            final DataSourceSelectResult selectResult = cache.get(selectDataQuery);
                            if (selectResult != null) {
                                shadowResult = selectResult;
                            }
                        }
                        shadowResult.setOnCachedData(true);
                    }
                    handler.onSuccess(result);
                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            });
        }

        /**
         * Wipes every table of the shadow store, including rows written while offline.
         */
        @Override
        public void clearCache() {
            cachedImplementation.clearAll();
        }
    }

    /**
     * Sends requests through the network requestor. After each successful call it updates the
     * shared TTL cache and mirrors the change into the shadow store, so later offline reads see
     * it.
     */
    private class RemoteImplementation implements Implementation {

        private NewSnappiiRequestor requestor;

        private LocalImplementation cachedImplementation;

        RemoteImplementation(LocalImplementation cachedImplementation) {
            Context context = SnappiiApplication.getContext();
            requestor = new NewSnappiiRequestor(context);
            this.cachedImplementation = cachedImplementation;
        }

        @Override
        public DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws IOException {
            final AddDataQuery query = AddDataQuery.create(dataSourceId, values);
            return add(query);
        }

        /**
         * The server's key must parse as an int for the row to be mirrored under it. If it does
         * not, the error is logged at debug level and the server result is still returned. A SQL
         * failure while mirroring is rethrown as IOException after the remote add has already been
         * sent.
         */
        @Override
        public DataSourceAddResult add(AddDataQuery query) throws IOException {
            final DataSourceAddResult result = requestor.dataSourceAdd(query);
            cache.removeByDataSourceId(query.getDataSourceId());

            try {
                int pkInt = Integer.parseInt(result.getSnappiiPrimaryKey());
                cachedImplementation.updateOrCreateLocal(query.getDataSourceId(), pkInt, query.getValues());
            } catch (SQLException e) {
                throw new IOException(e);
            } catch (Exception ex) {
                Log.d(TAG, ex.getMessage(), ex);
            }
            return result;
        }

        public void add(final int dataSourceId, final Map<String, String> values,
                        final AsyncHandler<DataSourceAddResult> handler) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        DataSourceAddResult result = add(dataSourceId, values);
                        handler.onSuccess(result);
                    } catch (IOException e) {
                        e.printStackTrace();
                        handler.onError(e);
                    }

                    return null;
                }
            }.execute();
        }

        /**
         * A failure to remove the row from the shadow copy is only logged, and the server result
         * is returned.
         */
        public DataSourceRemoveResult remove(int dataSourceId, String key) throws IOException {
            final RemoveDataQuery query = RemoveDataQuery.create(dataSourceId, key.toString());
            DataSourceRemoveResult result = requestor.dataSourceRemove(query, null);
            cache.removeByDataSourceId(dataSourceId);

            try {
                cachedImplementation.remove(dataSourceId, key);
            } catch (IOException e) {

                Log.e(TAG, "on remove from shadow", e);
            }

            return result;
        }

        /**
         * After the requestor call returns, the cache is evicted and the same criteria are removed
         * from the shadow copy. Any exception goes to the handler if one was given; otherwise it
         * becomes a failed result.
         */
        public DataSourceRemoveResult remove(RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler) {
            DataSourceRemoveResult result = new DataSourceRemoveResult();
            try {
                result = requestor.dataSourceRemove(query, handler);
                cache.removeByDataSourceId(query.getDataSourceId());
                cachedImplementation.remove(query, null);
            } catch (Exception ex) {
                if (handler != null) {
                    handler.onError(ex);
                } else {
                    result = new DataSourceRemoveResult();
                    result.setSuccess(false);
                }
            }

            return result;
        }

        /**
         * A network error propagates before the cache eviction and the shadow removal.
         */
        @Override
        public DataSourceRemoveResult removeAll(int childDataSourceId, String childIdField,
                                               String parentIdFieldValue) throws IOException {
            RemoveDataQuery removeDataQuery = RemoveDataQuery.createForChildren(childDataSourceId,
                    childIdField, parentIdFieldValue);
            final DataSourceRemoveResult result = requestor.dataSourceRemove(removeDataQuery, null);
            cache.removeByDataSourceId(childDataSourceId);
            cachedImplementation.removeAll(childDataSourceId, childIdField, parentIdFieldValue);
            return result;
        }

		/**
		 * When the query allows it, a TTL cache hit is answered at once with no request. Otherwise
		 * the request runs. A successful result is cached, and a non-aggregate result is also
		 * mirrored into the shadow store and its total recorded. The result is then passed on
		 * through the base handler, whether it succeeded or not. A synchronous exception from the
		 * requestor goes to the handler.
		 */
		public void select(final SelectDataQuery query, AsyncHandler<DataSourceSelectResult> handler) {
            boolean fromCache = false;
            if (query.isAllowSelectFromCache()) {
                DataSourceSelectResult cachedResult = cache.get(query);
                if (cachedResult != null) {
                    fromCache = true;
                    handler.onSuccess(cachedResult);
                }
            }
            if (!fromCache) {
                final boolean finalFromCache = fromCache;
                BaseAsyncHandler<DataSourceSelectResult> baseAsyncHandler = new BaseAsyncHandler<DataSourceSelectResult>(handler) {
					@Override
					public void onSuccess(DataSourceSelectResult result) {
                        if (result.isSuccess()) {
                            cache.put(query, result);
                            // Aggregate results hold summary records rather than real rows, so
                            // they are neither mirrored nor counted as the data source's total.
                            if (query.getAggregateFunction().getFunctionType() == DataSourceEnums.AggregateFunctionType.NONE) {
                                putToShadowCopy(result);
                                datasourceTotalCount.put(query.getDataSourceId(), result.getTotal());
                            }
                        }
						if (!finalFromCache) {
                            super.onSuccess(result);
                        }
					}
				};

				try {
					requestor.dataSourceSelect(query, baseAsyncHandler);
				} catch (Exception e) {
					e.printStackTrace();
					handler.onError(e);
				}
			}
		}

        /**
         * Caches whatever the requestor returns. Non-aggregate results are mirrored into the
         * shadow store in the background.
         */
        @Override
        public DataSourceSelectResult selectSync(SelectDataQuery query) throws IOException {
            DataSourceSelectResult result = requestor.dataSourceSelect(query, null);
            cache.put(query, result);
            if (query.getAggregateFunction().getFunctionType() == DataSourceEnums.AggregateFunctionType.NONE) {
                putToShadowCopy(result);
            }
            return result;
        }

        @Override
        public DataSourceUpdateResult update(Integer dataSourceId, String primaryKey, Map<String, String> data) throws IOException {
            final UpdateDataQuery query = UpdateDataQuery.create(dataSourceId, primaryKey, data);
            return update(query);
        }

        /**
         * The shadow update reapplies the same where items to the shadow copy. A failure there is
         * logged, and the server result is returned.
         */
        @Override
        public DataSourceUpdateResult update(UpdateDataQuery query) throws IOException {
            DataSourceUpdateResult result = requestor.dataSourceUpdate(query);
            cache.removeByDataSourceId(query.getDataSourceId());

            try {
                cachedImplementation.update(query);
            } catch (IOException e) {

                Log.e(TAG, "on update shadow", e);
            }

            return result;
        }

        /**
         * Sends all commands in one requestor call. Results are not cached or mirrored on this
         * path.
         */
        @Override
        public void packedRequest(Map<String, DataQueryBase> queriesMap,
                                  AsyncHandler<DataSourcePackedRequestResult> handler) {

            BaseAsyncHandler<DataSourcePackedRequestResult> baseAsyncHandler = new BaseAsyncHandler<DataSourcePackedRequestResult>(handler) {
                @Override
                public void onSuccess(DataSourcePackedRequestResult result) {
                    handler.onSuccess(result);
                }
            };

            try {
                requestor.dataSourcePackedRequest(queriesMap, baseAsyncHandler);
            } catch (Exception e) {
                Log.d(TAG, e.getMessage(), e);
                handler.onError(e);
            }
        }

        /**
         * Empties the TTL cache shared with the offline back end.
         */
        @Override
        public void clearCache() {
            cache.clear();
        }

    }

    /**
     * Reads geotracking records from a DynamoDB table whose name comes from the data source's
     * settings.
     */
    private class DynamoDbImplementation implements Implementation {

        @Override
        public DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws IOException {
            throw new UnsupportedOperationException("Not implemented yet");
        }

        @Override
        public DataSourceAddResult add(AddDataQuery query) throws IOException {
            throw new UnsupportedOperationException("Not implemented yet");
        }

        @Override
        public void add(int dataSourceId, Map<String, String> values, AsyncHandler<DataSourceAddResult> handler) {
            throw new UnsupportedOperationException("Not implemented yet");
        }

        @Override
        public DataSourceRemoveResult remove(int dataSourceId, String key) throws IOException {
            throw new UnsupportedOperationException("Not implemented yet");
        }

        @Override
        public DataSourceRemoveResult remove(RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler) {
            throw new UnsupportedOperationException("Not implemented yet");
        }

        @Override
        public DataSourceRemoveResult removeAll(int childDataSourceId, String childIdField, String parentIdFieldValue) throws IOException {
            throw new UnsupportedOperationException("Not implemented yet");
        }

        @Override
        public void select(SelectDataQuery query, AsyncHandler<DataSourceSelectResult> handler) {
            throw new UnsupportedOperationException("Not implemented yet");
        }

        /**
         * Fetches every matching item in one call through AwsWrapper, passing the query's where
         * items. The total equals the item count, and no paging is applied. Items carry the data
         * source id and their values but no primary key.
         */
        @Override
        public DataSourceSelectResult selectSync(SelectDataQuery query) throws IOException {
            Config config = SnappiiApplication.getConfig();
            DataSource dynamoDs = config.getDataSourceById(query.getDataSourceId());
            String tableName = dynamoDs.getGeotrackingDynamoDbSettings().getTableName();
            List<Map<String, SValue>> items = AwsWrapper.getInstance(SnappiiApplication.getContext())
                    .selectAllFromDynamo(tableName, query.getWhereItems());
            DataSourceSelectResult selectResult = new DataSourceSelectResult();
            selectResult.setTotal(items.size());
            selectResult.setSuccess(true);
            for (Map<String, SValue> item : items) {
                DatasourceItem dsItem = new DatasourceItem();
                dsItem.setDataSourceId(query.getDataSourceId());
                dsItem.setValues(item);
                selectResult.getItems().add(dsItem);
            }
            return selectResult;
        }

        @Override
        public DataSourceUpdateResult update(Integer dataSourceId, String primaryKey, Map<String, String> data) throws IOException {
            throw new UnsupportedOperationException("Not implemented yet");
        }

        @Override
        public DataSourceUpdateResult update(UpdateDataQuery query) throws IOException {
            throw new UnsupportedOperationException("Not implemented yet");
        }

        @Override
        public void packedRequest(Map<String, DataQueryBase> queriesList, AsyncHandler<DataSourcePackedRequestResult> handler) throws IOException {
            throw new UnsupportedOperationException("Not implemented yet");
        }

        @Override
        public void clearCache() {
        }
    }
}
