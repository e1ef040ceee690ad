package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.SelectDataQuery;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.DataSourceAdapter;
import com.solrafen.snappii.ui.listeners.AdvanceListOnTouchListener;

/**
 * A list of the items of an AdvancedControl's data source, each row laid out by a CellViewAdapter
 * from the control's cell controls. The items are those of the control's filter (its server search
 * options, filled from the form) and sort options, children of the parent item when the list sits
 * in an item's form. The first page loads when the list is shown; scrolling to the end loads the
 * next. Inside a form's scroll view the form stops scrolling while the list is touched.
 */
public abstract class SBaseListView extends LinearLayout implements SView<SValue>, CellViewAdapter.Listener, AbsListView.OnScrollListener {
    public static final String TAG = SBaseListView.class.getSimpleName();

    private final AdvancedControl control;
    private final DatasourceItem parentItem;
    private final ListView listView;
    private final DataSourceAdapter dataSourceAdapter;
    private CellViewAdapter adapter;
    private String controlId;
    private SnappiiFrame frame;
    private boolean isRefreshPosition;
    private boolean isLoaded;
    protected SValue value;
    protected SViewListener sViewListener = SViewListener.DUMMY;

    public SBaseListView(Context context, AdvancedControl control, DatasourceItem parentItem) {
        super(context);
        setOrientation(VERTICAL);
        this.control = control;
        this.parentItem = parentItem;
        setControlId(control.getControlId());
        setFrame(control.getFrame());
        value = new SValue(control.getControlId());
        value.setEmpty(true);
        listView = new ListView(context);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        dataSourceAdapter = new DataSourceAdapter(NewSnappiiRequestor.getSharedInstance(), createQuery());
        listView.setOnScrollListener(this);
    }

    public AdvancedControl getAdvancedControl() {
        return control;
    }

    /**
     * The list's query as the control's filter and sort options are now.
     */
    protected SelectDataQuery createQuery() {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(control.getDataSourceId());
        query.setParentDataSourceItem(parentItem);
        query.setWhereItems(control.getServerSearchOptions().getWhereItems());
        query.setRequestParams(control.getServerSearchOptions().requestParams);
        query.setSortOptions(control.getSortOptions());
        return query;
    }

    /**
     * The adapter of the rows; subclasses give their own kind.
     */
    protected CellViewAdapter createCellViewAdapter(Context context, DataSourceAdapter dataSourceAdapter) {
        return new CellViewAdapter(context, this, dataSourceAdapter);
    }

    public CellViewAdapter getAdapter() {
        if (adapter == null) {
            adapter = createCellViewAdapter(getContext(), dataSourceAdapter);
            adapter.setListener(this);
            listView.setAdapter(adapter);
        }
        return adapter;
    }

    /**
     * Loads the list again with its filter as it is now; a refresh skips cached results.
     */
    public void reload(boolean isRefresh) {
        isLoaded = true;
        getAdapter().getDsAdapter().doQuery(createQuery(), isRefresh);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        dataSourceAdapter.attach();
        lockScrollingFormWhileTouched();
        if (!isLoaded) {
            reload(false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        dataSourceAdapter.detach();
        super.onDetachedFromWindow();
    }

    /**
     * Gives the enclosing LockableScrollView (a form page) an id if it has none, and locks it
     * through AdvanceListOnTouchListener while a finger is on the list.
     */
    private void lockScrollingFormWhileTouched() {
        Activity activity = findActivity(getContext());
        ViewParent parent = getParent();
        while (parent != null && !(parent instanceof LockableScrollView)) {
            parent = parent.getParent();
        }
        if (activity != null && parent != null) {
            View scrollView = (View) parent;
            if (scrollView.getId() == View.NO_ID) {
                scrollView.setId(View.generateViewId());
            }
            listView.setOnTouchListener(new AdvanceListOnTouchListener(activity, scrollView.getId()));
        }
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public int getFirstVisiblePosition() {
        return listView.getFirstVisiblePosition();
    }

    public View getSubviewChildAt(int index) {
        return listView.getChildAt(index);
    }

    public void scrollToPosition(int position, int offset) {
        listView.setSelectionFromTop(position, offset);
    }

    public boolean isRefreshPosition() {
        return isRefreshPosition;
    }

    public void setRefreshPosition(boolean refreshPosition) {
        this.isRefreshPosition = refreshPosition;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Reaching the last row loads the next page.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (adapter != null && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                && !adapter.isDataSourceError() && adapter.hasMore()) {
            adapter.loadMore();
        }
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public SValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
        this.value = value != null ? value.clone(getControlId()) : new SValue(getControlId());
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        this.sViewListener = listener != null ? listener : SViewListener.DUMMY;
    }
}
