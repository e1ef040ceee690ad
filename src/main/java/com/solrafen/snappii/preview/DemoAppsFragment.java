/*
 * Lists demo applications from the server in the shared swipe-refresh list and opens a tapped one
 * in TabBottomAppActivity. Page 0 is requested with a progress indicator when the activity is
 * created, and again on swipe refresh. Load-more requests later pages without an indicator. Each
 * request goes through downloadApplications, which tells the base class whether the content is
 * being reloaded and then passes the result to an ApplicationHandler.
 */
package com.solrafen.snappii.preview;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Application;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;

public class DemoAppsFragment extends SwipeRefreshRecyclerFragment {

    private static final String TAG = DemoAppsFragment.class.getName();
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
        // Only page 0 counts as a reload; any later page is passed on as an append.
        boolean isReloadContent = (page == FIRST_PAGE);
        onDownloadPrepare(isReloadContent, showProgress);

        try {
            SnappiiApplication.getRequestor().getDemoApps(page, new ApplicationHandler(this, isReloadContent));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            onDownloadError();
        }
    }

    private void startApp(Application app) {
        Intent intent = new Intent(getActivity(), TabBottomAppActivity.class);
        Bundle extras = new Bundle();
        // The extras carry the chosen app's id, name and version, plus fixed strings for
        // isFinished and itunesversion.
        extras.putInt("appid", app.getId());
        extras.putString("appname", app.getName());
        extras.putString("appversion", app.getVersion());
        extras.putString("isFinished", "false");
        extras.putString("itunesversion", "1.0.0");
        SnappiiApplication.getInstance().setCurrentApp(app);
        intent.putExtras(extras);
        startActivity(intent);
        // The host activity is finished after the launch, so this list is not left behind the
        // opened app.
        getActivity().finish();
    }

}
