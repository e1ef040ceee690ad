/*
 * Shows a list of apps in a RecyclerView wrapped in a pull-to-refresh layout, with a full-screen
 * progress bar and an empty-state text. Callers drive the loading: they call onDownloadPrepare
 * before a request and pass an ApplicationHandler as its callback. That handler reports back
 * through onDownloadComplete or onDownloadError. Scrolling asks the load-more listener for further
 * pages, and item taps are turned into Application objects for the click listener. Pull-to-refresh
 * is blocked while the host reports a collapsed app bar or the list can still scroll up.
 */
package com.solrafen.snappii.preview;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrafen.snappii.R;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.Application;
import com.solrafen.snappii.ui.listeners.EndlessRecyclerOnScrollListener;

import java.lang.ref.WeakReference;
import java.util.List;

public class SwipeRefreshRecyclerFragment extends Fragment {
    private AppListAdapter adapter;
    private TextView emptyText;
    private ContentLoadingProgressBar contentProgress;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LinearLayoutManager layoutManager;
    private EndlessRecyclerOnScrollListener endlessScrollListener;

    private OnLoadMoreListener loadMoreListener;
    private OnItemAppClickListener clickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.app_list, container, false);
        emptyText = (TextView) view.findViewById(R.id.empty_view);
        contentProgress = (ContentLoadingProgressBar) view.findViewById(R.id.content_progress);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);

        // The inflated layout is wrapped in a SwipeRefreshLayout built in code. That wrapper is
        // what this method returns, so onViewCreated receives the wrapper.
        mSwipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.preview_background_color));
        mSwipeRefreshLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mSwipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return mSwipeRefreshLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Page requests from the scroll listener are dropped while no OnLoadMoreListener is set.
        endlessScrollListener = new EndlessRecyclerOnScrollListener() {
            @Override
            public void onLoadMore(int current_page) {
                if (loadMoreListener != null) {
                    loadMoreListener.onLoadMore(current_page);
                }
            }
        };

        adapter = new AppListAdapter();
        adapter.setOnItemClickListener(new AppListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (clickListener != null) {
                    // The adapter position is mapped to its Application before it reaches the
                    // listener.
                    clickListener.onItemClick(adapter.getItem(position));
                }
            }
        });
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Added here and removed in onPause, so paging is triggered only while the fragment is
        // resumed.
        mRecyclerView.addOnScrollListener(endlessScrollListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        mRecyclerView.removeOnScrollListener(endlessScrollListener);
    }

    /**
     * Replaces the list with a message and resets every loading indicator; pull-to-refresh stays
     * enabled so the user can retry.
     */
    private void showEmptyText(CharSequence text) {
        emptyText.setText(text);
        emptyText.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);

        contentProgress.hide();
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Requires onViewCreated to have run, since the adapter is created there.
     */
    public void setShowDetailItemViews(boolean showDetails) {
        adapter.setShowDetails(showDetails);
    }

    public void hideContentProgress() {
        emptyText.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);

        contentProgress.hide();
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * There are three cases. With showProgress, the full-screen bar is shown and pulling is
     * disabled, so a second refresh cannot start. A next-page load without progress adds a
     * progress row to the adapter. A reload without progress adds nothing, because the swipe
     * spinner is already running.
     */
    public void onDownloadPrepare(boolean isReloadContent, boolean showProgress) {
        if (showProgress) {
            mSwipeRefreshLayout.setEnabled(false);
            contentProgress.show();
        } else {
            if (!isReloadContent) {
                adapter.showProgressView();
            }
        }
    }

    /**
     * A reload clears the adapter first. If a reload returns an empty list, the empty message is
     * shown. If an empty result arrives for a next page, the progress row is removed only when the
     * adapter is loading. Any non-empty result is appended and the list is made visible.
     */
    public void onDownloadComplete(List<Application> result, boolean isReloadContent) {
        if (isReloadContent) {
            adapter.clear();
        }

        if (result == null || result.isEmpty()) {
            if (isReloadContent) {
                showEmptyText(getResources().getString(R.string.preview_empty_message));
            } else if (adapter.isLoading()) {
                adapter.removeProgressView();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        } else {
            adapter.addItems(result);
            hideContentProgress();
        }
        // Runs on every path, so the scroll listener is told the load finished whether or not
        // items arrived.
        endlessScrollListener.onLoadCompleted(isReloadContent);
    }

    public void onDownloadError() {
        showEmptyText(getResources().getString(R.string.preview_error_message));
    }

    public void setItemAppClickListener(OnItemAppClickListener listener) {
        clickListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    /**
     * Requires onCreateView to have run, since the swipe layout is built there.
     */
    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        mSwipeRefreshLayout.setOnRefreshListener(listener);
    }

    private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {
        public ListFragmentSwipeRefreshLayout(Context context) {
            super(context);
        }

        /**
         * Returning true stops the pull gesture. Because && binds tighter than ||, this is true
         * when the host reports a collapsed app bar, or when the list is visible and not at its
         * top.
         */
        @Override
        public boolean canChildScrollUp() {
            return getActivity() instanceof OnAppBarFullyExpanded &&
                    !((OnAppBarFullyExpanded)getActivity()).isExpandedShowing() || mRecyclerView.getVisibility() == View.VISIBLE && canListViewScrollUp(mRecyclerView);
        }

        private boolean canListViewScrollUp(RecyclerView recyclerView) {
            boolean canScroll = false;
            // From API 14 the platform check is used; a direction of -1 asks whether the view can
            // scroll up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                canScroll = ViewCompat.canScrollVertically(recyclerView, -1);
            } else {
                // Fallback check: the list can scroll up if the first visible item is past
                // position 0, or if the first child's top lies above the top padding, for example
                // a top of -12 with padding 0.
                if (layoutManager.getChildCount() > 0) {
                    final boolean firstPositionDontMatch = layoutManager.findFirstVisibleItemPosition() > 0;
                    final boolean topDontMatch = layoutManager.getChildAt(0).getTop() < layoutManager.getPaddingTop();
                    canScroll = firstPositionDontMatch || topDontMatch;
                }
            }
            return canScroll;
        }
    }

    /**
     * Holds the fragment weakly, so a pending request does not keep it in memory; if the fragment
     * has been collected, the result is dropped.
     */
    public static class ApplicationHandler extends BaseAsyncHandler<List<Application>> {
        private final WeakReference<SwipeRefreshRecyclerFragment> swipeFragmentRef;
        /**
         * Fixed per request and passed to onDownloadComplete, where it decides between replacing
         * and appending the items.
         */
        private final boolean isReloadContent;

        public ApplicationHandler(SwipeRefreshRecyclerFragment fragment, boolean isReloadContent) {
            this.swipeFragmentRef = new WeakReference<>(fragment);
            this.isReloadContent = isReloadContent;
        }

        @Override
        public void onSuccess(List<Application> result) {
            final SwipeRefreshRecyclerFragment fragment = swipeFragmentRef.get();
            if (fragment != null) {
                fragment.onDownloadComplete(result, isReloadContent);
            }
        }

        @Override
        public void onError(Exception e) {
            final SwipeRefreshRecyclerFragment fragment = swipeFragmentRef.get();
            if (fragment != null) {
                fragment.onDownloadError();
            }
        }
    }

    public interface OnItemAppClickListener {
        void onItemClick(Application app);
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int page);
    }
}
