/*
 * Lists finished applications in the shared swipe-refresh list and, when one is tapped, opens its
 * download link in whatever app handles it. Loading follows the same pattern as the other list
 * fragments: page 0 with progress on creation, page 0 on swipe refresh, and later pages on
 * load-more, each through an ApplicationHandler.
 */
package com.solrafen.snappii.preview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Application;

public class FinishedAppsFragment extends SwipeRefreshRecyclerFragment {

    private static final String TAG = FinishedAppsFragment.class.getName();
    private static final int FIRST_PAGE = 0;

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setShowDetailItemViews(true);

        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                downloadApplications(FIRST_PAGE, false);
            }
        });

        setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(int page) {
                downloadApplications(page, false);
            }
        });

        setItemAppClickListener(new OnItemAppClickListener() {
            @Override
            public void onItemClick(Application app) {
                if (app != null) {
                    SnappiiApplication.getInstance().setCurrentApp(app);
                    startApp(app);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        downloadApplications(FIRST_PAGE, true);
    }

    private void downloadApplications(int page, boolean showProgress) {
        // Page 0 replaces the list; any other page is appended.
        boolean isReloadContent = (page == FIRST_PAGE);
        onDownloadPrepare(isReloadContent, showProgress);

        try {
            SnappiiApplication.getRequestor().getFinishedApps(page, new ApplicationHandler(this, isReloadContent));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            onDownloadError();
        }
    }

    public void startApp(Application item) {
        // Unlike the other list fragments, this leaves the host activity open. If no installed app
        // can handle the URL, startActivity throws ActivityNotFoundException.
        String url = item.getDownloadLink();
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(myIntent);
    }

}
