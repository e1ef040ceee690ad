package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.SelectDataQuery;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.DataSourceAdapter;
import com.solrafen.snappii.ui.listeners.AdvanceListOnTouchListener;
import com.solrafen.snappii.ui.listeners.AdvancedSearchSpinnerSelectItem;
import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * A list of the items of an AdvancedControl's data source, each row laid out by a CellViewAdapter
 * from the control's cell controls. The items are those of the control's filter (its server search
 * options, filled from the form) and sort options, children of the parent item when the list sits
 * in an item's form. The first page loads when the list is shown; scrolling to the end loads the
 * next. Inside a form's scroll view the form stops scrolling while the list is touched. A list with
 * search fields has a search button above it, which opens its advanced search.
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
        if (!control.getSearchFields().isEmpty()) {
            Button searchButton = new Button(context);
            searchButton.setText(Utils.getLocalString("searchButton", "Search"));
            searchButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAdvancedSearch();
                }
            });
            addView(searchButton);
        }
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
     * The advanced search panel: for each search field a spinner of the conditions its type takes,
     * with the inputs they read (a value, a second one for RANGE, a location and a distance for the
     * miles conditions). Search loads the list with the chosen conditions added to its own ("Any"
     * adds none).
     */
    private void showAdvancedSearch() {
        LinearLayout panel = new LinearLayout(getContext());
        panel.setOrientation(VERTICAL);
        final List<WhereItem> searchItems = new ArrayList<WhereItem>();
        for (DataField field : control.getSearchFields()) {
            WhereItem item = new WhereItem(field);
            item.setCondition(AdvancedSearchCondition.DEFAULT_VALUE);
            searchItems.add(item);
            TextView label = new TextView(getContext());
            label.setText(field.getId());
            Spinner spinner = new Spinner(getContext());
            spinner.setAdapter(new ArrayAdapter<AdvancedSearchCondition>(getContext(),
                    android.R.layout.simple_spinner_dropdown_item, getSearchConditions(field.getFieldType())));
            SEditTextView single = new SEditTextView(getContext());
            panel.addView(label);
            panel.addView(spinner);
            panel.addView(single);
            if ("location".equals(field.getFieldType())) {
                single.setSViewListener(new QueryVarsListener(item, "distance"));
                SLocationInputView location = new SLocationInputView(getContext());
                location.setSViewListener(new QueryVarsListener(item, "location"));
                panel.addView(location);
                spinner.setOnItemSelectedListener(new AdvancedSearchSpinnerSelectItem(item, single, location));
            } else {
                // A numeric RANGE reads its lower bound from "from", every other condition from "single".
                single.setSViewListener(new QueryVarsListener(item, "single", "from"));
                SEditTextView to = new SEditTextView(getContext());
                to.setSViewListener(new QueryVarsListener(item, "to"));
                panel.addView(to);
                spinner.setOnItemSelectedListener(new AdvancedSearchSpinnerSelectItem(item, single, to));
            }
        }
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.addView(panel);
        new AlertDialog.Builder(getContext())
                .setView(scrollView)
                .setPositiveButton(Utils.getLocalString("searchButton", "Search"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SelectDataQuery query = createQuery();
                        for (WhereItem item : searchItems) {
                            if (item.getCondition() != AdvancedSearchCondition.DEFAULT_VALUE) {
                                query.getWhereItems().add(item);
                            }
                        }
                        getAdapter().doSearch(query);
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .show();
    }

    /**
     * "Any" and the conditions XMLDataWrapper.rowWasPassedFilterItem tests for the field type.
     */
    private static List<AdvancedSearchCondition> getSearchConditions(String fieldType) {
        List<AdvancedSearchCondition> conditions = new ArrayList<AdvancedSearchCondition>();
        conditions.add(AdvancedSearchCondition.DEFAULT_VALUE);
        if (fieldType.equals("location")) {
            conditions.addAll(EnumSet.range(AdvancedSearchCondition.WITHIN_X_MILES, AdvancedSearchCondition.BEYOND_X_MILES));
        } else if (fieldType.equals("boolean")) {
            conditions.addAll(EnumSet.range(AdvancedSearchCondition.EQUALS, AdvancedSearchCondition.NOT_EQUALS));
        } else if (fieldType.equals("numeric") || fieldType.startsWith("date") || fieldType.equals("time")) {
            conditions.addAll(EnumSet.range(AdvancedSearchCondition.EQUALS, AdvancedSearchCondition.RANGE));
        } else {
            conditions.addAll(EnumSet.range(AdvancedSearchCondition.CONTAINS, AdvancedSearchCondition.NOT_EQUALS));
        }
        return conditions;
    }

    /**
     * Keeps an input's text in query variables of a search item.
     */
    private static class QueryVarsListener implements SViewListener {
        private final WhereItem item;
        private final String[] keys;

        QueryVarsListener(WhereItem item, String... keys) {
            this.item = item;
            this.keys = keys;
        }

        @Override
        public void onValueChanged(SView view) {
            for (String key : keys) {
                item.setQueryVarValue(key, view.getValue().getTextValue());
            }
        }

        @Override
        public boolean wantReceive() {
            return true;
        }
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
