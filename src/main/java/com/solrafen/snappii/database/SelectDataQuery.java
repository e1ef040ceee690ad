/*
 * Holds every setting of a select or aggregate request on one data source, on top of the where
 * items of DataQueryWithWhere. toJson adds the operation, paging, request params and sort clause
 * to the JSON the superclass writes. The copy constructor gives the copy its own lists, so the
 * copy can be changed without touching the source query. equals and hashCode make copies with the
 * same settings interchangeable as cache keys.
 */
package com.solrafen.snappii.database;

import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.Aggregates;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.GroupByClause;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads rows, or one aggregate value, of a data source. start is a page index: the rows returned
 * are [pageSize * start, pageSize * (start + 1)). A query that sets no page size gets every row.
 * Queries equal by value, since they key the select result cache.
 */
public class SelectDataQuery extends DataQueryWithWhere {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as none(), so a new query is a plain select; toJson and equals call methods on it
	 * directly.
	 */
	private AggregateFunction aggregateFunction = AggregateFunction.none();
	private Aggregates aggregates;
	private GroupByClause groupBy;
	private int pageSize = Integer.MAX_VALUE;
	/**
	 * With pageSize 20 and start 2 the query covers rows 40 to 59.
	 */
	private int start = 0;
	/**
	 * The three lists are never null: their setters put an empty list in place of null, and toJson
	 * and equals use them without checks.
	 */
	private List<SortOption> sortOptions = new ArrayList<SortOption>();
	private List<ServerRequestParam> requestParams = new ArrayList<ServerRequestParam>();
	private String searchText;
	private List<DataField> searchTextFields = new ArrayList<DataField>();
	private AdvancedSearchCondition searchTextCondition = AdvancedSearchCondition.CONTAINS;
	private boolean allowSelectFromCache = true;

	public SelectDataQuery() {
		super();
	}

	/**
	 * Lists are copied into new ArrayLists, but their elements, aggregateFunction, aggregates and
	 * groupBy are the same objects as in the source query.
	 */
	public SelectDataQuery(SelectDataQuery query) {
		super(query);
		this.aggregateFunction = query.aggregateFunction;
		this.aggregates = query.aggregates;
		this.groupBy = query.groupBy;
		this.pageSize = query.pageSize;
		this.start = query.start;
		this.sortOptions = new ArrayList<SortOption>(query.sortOptions);
		this.requestParams = new ArrayList<ServerRequestParam>(query.requestParams);
		this.searchText = query.searchText;
		this.searchTextFields = new ArrayList<DataField>(query.searchTextFields);
		this.searchTextCondition = query.searchTextCondition;
		this.allowSelectFromCache = query.allowSelectFromCache;
	}

	public AggregateFunction getAggregateFunction() {
		return aggregateFunction;
	}

	public void setAggregateFunction(AggregateFunction aggregateFunction) {
		this.aggregateFunction = aggregateFunction;
	}

	public Aggregates getAggregates() {
		return aggregates;
	}

	public void setAggregates(Aggregates aggregates) {
		this.aggregates = aggregates;
	}

	public GroupByClause getGroupBy() {
		return groupBy;
	}

	public void setGroupBy(GroupByClause groupBy) {
		this.groupBy = groupBy;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public List<SortOption> getSortOptions() {
		return sortOptions;
	}

	public void setSortOptions(List<SortOption> sortOptions) {
		// Stores the caller's list itself, so later changes to that list change this query.
		this.sortOptions = sortOptions != null ? sortOptions : new ArrayList<SortOption>();
	}

	public List<ServerRequestParam> getRequestParams() {
		return requestParams;
	}

	public void setRequestParams(List<ServerRequestParam> requestParams) {
		this.requestParams = requestParams != null ? requestParams : new ArrayList<ServerRequestParam>();
	}

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public List<DataField> getSearchTextFields() {
		return searchTextFields;
	}

	public void setSearchTextFields(List<DataField> searchTextFields) {
		this.searchTextFields = searchTextFields != null ? searchTextFields : new ArrayList<DataField>();
	}

	public AdvancedSearchCondition getSearchTextCondition() {
		return searchTextCondition;
	}

	public void setSearchTextCondition(AdvancedSearchCondition searchTextCondition) {
		this.searchTextCondition = searchTextCondition;
	}

	public boolean isAllowSelectFromCache() {
		return allowSelectFromCache;
	}

	public void setAllowSelectFromCache(boolean allowSelectFromCache) {
		this.allowSelectFromCache = allowSelectFromCache;
	}

	@Override
	protected void toJson(JSONObject queryJson) throws JSONException {
		super.toJson(queryJson);
		// Any function type other than NONE turns the request into an aggregate, with the
		// function's text in "function".
		if (aggregateFunction.getFunctionType() == DataSourceEnums.AggregateFunctionType.NONE) {
			queryJson.put("operation", "select");
		} else {
			queryJson.put("operation", "aggregate");
			queryJson.put("function", aggregateFunction.toString());
		}
		// Sent even at their defaults, so an unpaged query sends pageSize as Integer.MAX_VALUE.
		queryJson.put("start", start);
		queryJson.put("pageSize", pageSize);
		if (!requestParams.isEmpty()) {
			JSONObject requestParamsJson = new JSONObject();
			// Params become keys of one JSON object; of two params with the same name, the later
			// one wins.
			for (ServerRequestParam param : requestParams) {
				requestParamsJson.put(param.getName(), param.getValue());
			}
			queryJson.put("requestParams", requestParamsJson);
		}
		if (!sortOptions.isEmpty()) {
			// The formatted sort clause goes one level down, as {"orderBy": {"orderBy": ...}}.
			queryJson.put("orderBy", new JSONObject().put("orderBy", DataQueryFormatter.formatSortClause(this)));
		}
	}

	/**
	 * allowSelectFromCache is left out: it says how to run the query, not which rows it reads.
	 */
	@Override
	public boolean equals(Object o) {
		// The cast below relies on super.equals returning false for null and for objects of other
		// classes.
		if (!super.equals(o)) return false;
		SelectDataQuery that = (SelectDataQuery) o;
		// List fields compare in order, so the same sort options listed in another order make a
		// different query.
		return pageSize == that.pageSize
				&& start == that.start
				&& aggregateFunction.equals(that.aggregateFunction)
				&& (aggregates != null ? aggregates.equals(that.aggregates) : that.aggregates == null)
				&& (groupBy != null ? groupBy.equals(that.groupBy) : that.groupBy == null)
				&& sortOptions.equals(that.sortOptions)
				&& requestParams.equals(that.requestParams)
				&& (searchText != null ? searchText.equals(that.searchText) : that.searchText == null)
				&& searchTextFields.equals(that.searchTextFields)
				&& searchTextCondition == that.searchTextCondition;
	}

	@Override
	public int hashCode() {
		// aggregates, groupBy, searchTextFields and searchTextCondition are compared in equals but
		// left out here; equal queries still hash alike, and queries that differ only in those
		// fields share a hash.
		int result = super.hashCode();
		result = 31 * result + pageSize;
		result = 31 * result + start;
		result = 31 * result + aggregateFunction.hashCode();
		result = 31 * result + sortOptions.hashCode();
		result = 31 * result + requestParams.hashCode();
		return 31 * result + (searchText != null ? searchText.hashCode() : 0);
	}
}
