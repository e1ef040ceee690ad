package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.SButtonActionFactory;
import com.solrafen.snappii.ui.view.ExpandableAbsoluteLayout;
import com.solrafen.snappii.ui.view.LayoutBuilder;
import com.solrafen.snappii.ui.view.LockableScrollView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a form for its ViewPager. Each page is a LockableScrollView (with an id of its own,
 * for AdvanceListOnTouchListener) around an ExpandableAbsoluteLayout holding the page's control
 * views at their frames. All pages are built at once, so every control of the form has its view.
 */
public class FormPageAdapter extends PagerAdapter {

    private final List<LockableScrollView> pages = new ArrayList<LockableScrollView>();
    private final List<String> titles;

    /**
     * @param item     the data source row the form shows, or null
     * @param listener told about every view created; controls the current user may not use are
     *                 left out before it is asked
     */
    public FormPageAdapter(Context context, List<List<SnappiiButton>> controlPages, List<String> titles,
                           DatasourceItem item, SViewFactory factory, final LayoutBuilder.LayoutBuilderListener listener) {
        this.titles = titles;
        LayoutBuilder.LayoutBuilderListener allowedOnly = new LayoutBuilder.LayoutBuilderListener() {
            @Override
            public void onBuildStarted() {
                listener.onBuildStarted();
            }

            @Override
            public boolean onPreCreated(SnappiiButton control) {
                return checkButtonOnAllowed(control) && listener.onPreCreated(control);
            }

            @Override
            public void onViewCreated(SnappiiButton control, SView view) {
                listener.onViewCreated(control, view);
            }

            @Override
            public void onBuildFinished() {
                listener.onBuildFinished();
            }
        };
        for (List<SnappiiButton> controls : controlPages) {
            LockableScrollView page = new LockableScrollView(context);
            page.setId(View.generateViewId());
            page.setFillViewport(true);
            ExpandableAbsoluteLayout layout = new ExpandableAbsoluteLayout(context);
            page.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            LayoutBuilder.buildLayout(controls, layout, item, true, factory, allowedOnly);
            pages.add(page);
        }
    }

    /**
     * Whether the control is shown to the current user: log-in and sign-up buttons only while
     * nobody is logged in, log-out and remove-account buttons only while somebody is.
     */
    public static boolean checkButtonOnAllowed(SnappiiButton control) {
        String type = control.getControlType();
        boolean loggedIn = SnappiiApplication.getInstance().getUserInfo() != SnappiiApplication.EMPTY_USER;
        if (SButtonActionFactory.LOGIN.equals(type) || SButtonActionFactory.SIGNUP.equals(type)) {
            return !loggedIn;
        }
        if (SButtonActionFactory.LOGOUT.equals(type) || SButtonActionFactory.REMOVE_ACCOUNT.equals(type)) {
            return loggedIn;
        }
        return true;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = pages.get(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles != null && position < titles.size() ? titles.get(position) : null;
    }
}
