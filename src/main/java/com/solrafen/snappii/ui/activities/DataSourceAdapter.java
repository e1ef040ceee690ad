package com.solrafen.snappii.ui.activities;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceInvalidateListener;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceSelectResult;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.SelectDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of a list, read page by page from a data source through DataSourceManager. A query
 * starts over from the first page; loadMore appends the next one. Registered (attach) with
 * DataSourceManager, it reloads when a record of its data source is added, changed or removed.
 * Its listener hears every load on the main thread.
 */
public class DataSourceAdapter implements DataSourceInvalidateListener {
    private static final String TAG = DataSourceAdapter.class.getSimpleName();
    public static final int PAGE_SIZE = 20;

    public interface Listener {
        void onDataLoaded(DataSourceAdapter adapter);

        void onDataLoadingError(Exception e);

        /**
         * The items loaded so far were dropped because a new query starts.
         */
        void onCacheReset(DataSourceAdapter adapter);

        void onDataLoadingStarted(DataSourceAdapter adapter);
    }

    private final NewSnappiiRequestor requestor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<DatasourceItem> items = new ArrayList<DatasourceItem>();
    private SelectDataQuery query;
    private Listener listener;
    private int total;
    private int loadedPages;
    private boolean isLoading;
    /**
     * Counts the loads started; an answer to any but the latest one is dropped.
     */
    private int loadNumber;

    public DataSourceAdapter(NewSnappiiRequestor requestor, SelectDataQuery query) {
        this.requestor = requestor;
        this.query = query;
    }

    public NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public int getCurrentCount() {
        return items.size();
    }

    public DatasourceItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Drops the item from the loaded items (the record itself stays in its data source).
     */
    public void remove(DatasourceItem item) {
        if (items.remove(item)) {
            total = Math.max(0, total - 1);
        }
    }

    public void clear() {
        items.clear();
        total = 0;
        loadedPages = 0;
    }

    public boolean hasMore() {
        return items.size() < total;
    }

    /**
     * Runs the query from its first page, replacing the loaded items. A refresh skips the results
     * DataSourceManager has cached.
     */
    public void doQuery(SelectDataQuery newQuery, boolean isRefresh) {
        query = new SelectDataQuery(newQuery);
        query.setPageSize(PAGE_SIZE);
        query.setAllowSelectFromCache(!isRefresh);
        load(0);
    }

    public void doQuery(boolean isRefresh) {
        doQuery(query, isRefresh);
    }

    public void loadMore() {
        if (!isLoading && hasMore()) {
            load(loadedPages);
        }
    }

    private void load(final int page) {
        final int number = ++loadNumber;
        isLoading = true;
        if (page == 0 && listener != null) {
            listener.onCacheReset(this);
        }
        if (listener != null) {
            listener.onDataLoadingStarted(this);
        }
        SelectDataQuery pageQuery = new SelectDataQuery(query);
        pageQuery.setStart(page);
        AsyncHandler<DataSourceSelectResult> handler = new BaseAsyncHandler<DataSourceSelectResult>() {
            @Override
            public void onSuccess(final DataSourceSelectResult result) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (number != loadNumber) {
                            return;
                        }
                        if (!result.isSuccess()) {
                            onLoadingError(new Exception("Select from data source " + query.getDataSourceId() + " failed"));
                            return;
                        }
                        isLoading = false;
                        if (page == 0) {
                            items.clear();
                        }
                        items.addAll(result.getItems());
                        loadedPages = page + 1;
                        // A result without a total (or a short last page) ends the list.
                        total = result.getItems().size() < PAGE_SIZE ? items.size() : Math.max(result.getTotal(), items.size());
                        if (listener != null) {
                            listener.onDataLoaded(DataSourceAdapter.this);
                        }
                    }
                });
            }

            @Override
            public void onError(final Exception e) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (number == loadNumber) {
                            onLoadingError(e);
                        }
                    }
                });
            }
        };
        if (SnappiiApplication.getConfig().getDataSourceById(query.getDataSourceId()).getType() == DataSource.Type.GEOTRACKING_DYNAMO_DB) {
            selectSyncInBackground(pageQuery, handler);
        } else {
            DataSourceManager.getInstance().select(pageQuery, handler);
        }
    }

    /**
     * A DynamoDB data source is read only by selectSync, so it runs on a worker thread.
     */
    private static void selectSyncInBackground(final SelectDataQuery query, final AsyncHandler<DataSourceSelectResult> handler) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    handler.onSuccess(DataSourceManager.getInstance().selectSync(query));
                } catch (Exception e) {
                    handler.onError(e);
                }
                return null;
            }
        }.execute();
    }

    private void onLoadingError(Exception e) {
        Log.e(TAG, "Loading of data source " + query.getDataSourceId() + " failed", e);
        isLoading = false;
        if (listener != null) {
            listener.onDataLoadingError(e);
        }
    }

    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Starts listening for changes of the query's data source.
     */
    public void attach() {
        DataSourceManager.getInstance().registerInvalidateListener(this, query.getDataSourceId());
    }

    public void detach() {
        DataSourceManager.getInstance().unregisterInvalidateListener(this, query.getDataSourceId());
    }

    @Override
    public void onDataSourceInvalidated(int dataSourceId, Reason reason, List<String> primaryKeys) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                doQuery(true);
            }
        });
    }
}
