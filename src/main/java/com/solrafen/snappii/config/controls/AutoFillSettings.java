package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.utils.ParsingUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * How a form fills itself from a data source when it opens: the first item of the data source that
 * passes the filter options (sorted by the sort options) gives the values of the controls bound to its
 * fields.
 */
public class AutoFillSettings {

    private int dataSourceId;
    private ParsingUtils.ServerSearchConditions filterOptions = new ParsingUtils.ServerSearchConditions();
    private List<SortOption> sortOptions = new ArrayList<SortOption>();

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    /**
     * Never null.
     */
    public ParsingUtils.ServerSearchConditions getFilterOptions() {
        return filterOptions;
    }

    public void setFilterOptions(ParsingUtils.ServerSearchConditions filterOptions) {
        this.filterOptions = filterOptions;
    }

    public List<SortOption> getSortOptions() {
        return sortOptions;
    }

    public void setSortOptions(List<SortOption> sortOptions) {
        this.sortOptions = sortOptions;
    }
}
