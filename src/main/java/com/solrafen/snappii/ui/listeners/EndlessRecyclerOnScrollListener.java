package com.solrafen.snappii.ui.listeners;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when a list scrolled by a LinearLayoutManager comes near its end. Pages
 * count from 0 (the first load, done by the owner); the first call of onLoadMore asks for page 1.
 * No further page is asked for until onLoadCompleted, and none after a page that added no rows.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    /**
     * How many rows before the end the next page is asked for.
     */
    private static final int VISIBLE_THRESHOLD = 5;

    private int currentPage = 0;
    /**
     * Row count when the last page was asked for; the next page is asked for only after it grew.
     */
    private int previousTotal = 0;
    private boolean loading = false;

    @Override
    public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (dy <= 0 || loading) {
            return;
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
        if (totalItemCount > previousTotal && lastVisibleItem + VISIBLE_THRESHOLD >= totalItemCount - 1) {
            previousTotal = totalItemCount;
            loading = true;
            final int page = ++currentPage;
            // The owner changes the adapter (its progress row), which must not happen inside a
            // scroll callback.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    onLoadMore(page);
                }
            });
        }
    }

    /**
     * Ends the pending load; a reload starts counting pages from 0 again.
     */
    public void onLoadCompleted(boolean isReloadContent) {
        loading = false;
        if (isReloadContent) {
            currentPage = 0;
            previousTotal = 0;
        }
    }

    public abstract void onLoadMore(int current_page);
}
