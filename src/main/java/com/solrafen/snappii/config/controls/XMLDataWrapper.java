/*
 * Searches, filters and sorts in-memory rows, each a Map from field id to value. search does a
 * case-insensitive substring match over chosen fields. advancedSearch sends every row through
 * rowWasPassedFilter, which scores each WhereItem with rowWasPassedFilterItem and joins the
 * results with && or || into an expression that FormulasEngine evaluates. MapComparator orders
 * rows by its checked sort options, comparing each field by its type; for location fields it reads
 * the device's current location from the application instance.
 */
package com.solrafen.snappii.config.controls;

import android.location.Location;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.formulas.FormulasEngine;
import com.solrafen.snappii.ui.view.SLocationValue;
import com.solrafen.snappii.utils.DistanceUtils;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class XMLDataWrapper {
	
	private static final String TAG = XMLDataWrapper.class.getName();

	/**
	 * Input order is kept. The break means a row is added at most once, on the first field that
	 * matches. Null values are skipped. An empty query matches any row that has at least one
	 * non-null search field value.
	 */
	public static ArrayList<Map> search(List<Map> data, String query, List<DataField> searchFields) {
		ArrayList<Map> searchData = new ArrayList<Map>();
		
		for (Map item : data) {
			for (DataField searchField : searchFields) {
				if (item.get(searchField.getId()) != null) {
					if (item.get(searchField.getId()).toString().toLowerCase().contains(query.toLowerCase())) {
						searchData.add(item);
						break;
					}
				}
			}
		}
		
		return searchData;
	}
	
	/**
	 * Returns a new list with the passing rows in input order. An empty filter keeps every row.
	 */
	public static List<Map> advancedSearch(List<Map> data, List<WhereItem> filter) {
		List<Map> filteredMapList = new ArrayList<Map>();
		for (Map rowData : data) {
			if (rowWasPassedFilter(filter, rowData)) {
				filteredMapList.add(rowData);
			}
		}
		return filteredMapList;
	}

	/**
	 * Item i's comparator joins item i to item i+1, so the last item's comparator is never read.
	 * For example, results true, false, true with comparators AND, OR, anything become
	 * "BOOLEAN_OPERATION(true && false || true)". If the engine throws, the error is logged and
	 * the row fails, because result stays false.
	 */
	private static boolean rowWasPassedFilter(List<WhereItem> filter, Map rowData) {
		Boolean result = false;
		if (filter.size() == 0) {
			return true;
		}
		StringBuilder expressionFormula = new StringBuilder();
		for (int i = 0; i < filter.size(); i++) {
			WhereItem filterItem = filter.get(i);

			// The cast requires the stored value to be a String.
			String curFieldValue = (String) rowData.get(filterItem.getField().getId());
			// A missing value rejects the whole row at once, even when this item is joined by OR.
			if (curFieldValue == null) return false;
			boolean filterItemPassed = rowWasPassedFilterItem(curFieldValue, filterItem);
			expressionFormula.append(String.valueOf(filterItemPassed));
			if (i < filter.size() - 1) {
				// Any comparator other than AND, in any letter case, becomes OR.
				expressionFormula.append(filterItem.getComparator().toUpperCase().equals("AND") ? " && " : " || ");
			}
		}
		if (expressionFormula.length() > 0) {
			try {
				String expressionResultString = FormulasEngine.getExpressionResultString("BOOLEAN_OPERATION(" + expressionFormula.toString() +  ")");
				result = (Boolean.TRUE.toString().equals(expressionResultString));
			} catch (Exception exc) {
				Log.e(TAG, "On rowWasPassedFilter: ", exc);
			}
		}
		return result;
	}
	
	/**
	 * Picks a comparison by field type, then by condition. Any pairing not handled below falls
	 * through to the final return false.
	 */
	public static boolean rowWasPassedFilterItem(String rowFieldValue, WhereItem filterItem) {
		// An "Any" item filters nothing.
		if (filterItem.getCondition() == AdvancedSearchCondition.DEFAULT_VALUE) return true;
		// A null value is treated as the empty string, so text conditions still run on it.
		rowFieldValue = rowFieldValue != null? rowFieldValue : "";
		String fieldType = filterItem.getField().getFieldType();
		
		// Filter string data
		if (fieldType.equals("text") || 
			fieldType.equals("address") ||
			fieldType.equals("enum")) {
			switch (filterItem.getCondition()) {
				case CONTAINS:
					return rowFieldValue.toLowerCase().contains(filterItem.getQueryVarValue("single").toLowerCase());

				case DOES_NOT_CONTAIN:
					return !rowFieldValue.toLowerCase().contains(filterItem.getQueryVarValue("single").toLowerCase());

				case EQUALS:
					// Unlike CONTAINS, EQUALS and NOT_EQUALS are case-sensitive.
					return rowFieldValue.equals(filterItem.getQueryVarValue("single"));

				case NOT_EQUALS:
					return !rowFieldValue.equals(filterItem.getQueryVarValue("single"));

			}
		} else if (fieldType.equals("datetime") || 
				fieldType.equals("date") ||
				fieldType.equals("time") ||
				fieldType.equals("numeric")) {

			// An empty value fails every numeric and date condition, including NOT_EQUALS.
			if (rowFieldValue.length() == 0) return false;
			double rowFieldValueDouble = -1;
			Calendar rowFieldValueCal = null;
			String singleDateTimeStr = null;
			if (filterItem.getField().getFieldType().equals("numeric")) {
				// Non-numeric text makes parseDouble throw NumberFormatException. It is not caught
				// in this class, including when called through advancedSearch.
				rowFieldValueDouble = Double.parseDouble(rowFieldValue);
			} else {
				rowFieldValueCal = Utils.parceUTCDateTime(fieldType, rowFieldValue);
				if (rowFieldValueCal == null) return false;

				// The row value is cut to the minute, so 10:30:45.500 becomes 10:30:00.000 before
				// it is compared with the query value.
				rowFieldValueCal.set(Calendar.SECOND, 0);
				rowFieldValueCal.set(Calendar.MILLISECOND, 0);

				if (filterItem.getQueryVarValue("single") != null) {
					singleDateTimeStr = filterItem.getQueryVarValue("single");
				}

			}
			switch (filterItem.getCondition()) {
				case EQUALS:
					if (fieldType.equals("numeric")) {
						return rowFieldValueDouble == Double.parseDouble(filterItem.getQueryVarValue("single"));
					}
					return rowFieldValueCal.equals(Utils.parceUTCDateTime(fieldType, singleDateTimeStr));

				case NOT_EQUALS:
					if (fieldType.equals("numeric")) {
						return rowFieldValueDouble != Double.parseDouble(filterItem.getQueryVarValue("single"));
					}
					return !rowFieldValueCal.equals(Utils.parceUTCDateTime(fieldType, singleDateTimeStr));

				case LESS:
					if (fieldType.equals("numeric")) {
						return rowFieldValueDouble < Double.parseDouble(filterItem.getQueryVarValue("single"));
					}
					return rowFieldValueCal.before(Utils.parceUTCDateTime(fieldType, singleDateTimeStr));

				case GREATER:
					if (fieldType.equals("numeric")) {
						return rowFieldValueDouble > Double.parseDouble(filterItem.getQueryVarValue("single"));
					}
					return rowFieldValueCal.after(Utils.parceUTCDateTime(fieldType, singleDateTimeStr));

				case LESS_OR_EQUAL:
					if (fieldType.equals("numeric")) {
						return rowFieldValueDouble <= Double.parseDouble(filterItem.getQueryVarValue("single"));
					}
					Calendar toCompareCal = Utils.parceUTCDateTime(fieldType, singleDateTimeStr);
					return rowFieldValueCal.before(toCompareCal) || rowFieldValueCal.equals(toCompareCal);

				case GREATER_OR_EQUAL:
					if (fieldType.equals("numeric")) {
						return rowFieldValueDouble >= Double.parseDouble(filterItem.getQueryVarValue("single"));
					}
					toCompareCal = Utils.parceUTCDateTime(fieldType, singleDateTimeStr);
					return rowFieldValueCal.after(toCompareCal) || rowFieldValueCal.equals(toCompareCal);

				// Both ends are inclusive. For numbers, from 5 to 10 keeps 10 and drops 10.5. For
				// dates, the lower bound is read from "single" and the upper bound from "to".
				case RANGE:
					if (fieldType.equals("numeric")) {
						double from = Double.parseDouble(filterItem.getQueryVarValue("from"));
						double to = Double.parseDouble(filterItem.getQueryVarValue("to"));
						return (rowFieldValueDouble >= from) && (rowFieldValueDouble <= to);
					}
					Calendar toCal = Utils.parceUTCDateTime(fieldType, filterItem.getQueryVarValue("to"));
					Calendar fromCal = Utils.parceUTCDateTime(fieldType, filterItem.getQueryVarValue("single"));
					return (rowFieldValueCal.after(fromCal) || rowFieldValueCal.equals(fromCal)) &&
							(rowFieldValueCal.before(toCal) || rowFieldValueCal.equals(toCal));
			}
		} else if (filterItem.getField().getFieldType().equals("location")) {
			
			// The row value and the query's "location" value are parsed the same way. If either
			// fails to parse, the item fails.
			SLocationValue rowFieldValueLoc = LocationUtils.parseLocation(rowFieldValue, "");
			SLocationValue toCompareLoc = LocationUtils.parseLocation(filterItem.getQueryVarValue("location"), "");

			if (rowFieldValueLoc == null) return false;
			if (toCompareLoc == null) return false;
			
			double distanceToCompare = Double.parseDouble(filterItem.getQueryVarValue("distance"));
			double dist = DistanceUtils.calcDistance(rowFieldValueLoc.getLatitude(), rowFieldValueLoc.getLongitude(), 
													 toCompareLoc.getLatitude(), toCompareLoc.getLongitude());
			// The distance goes through DistanceUtils.km2mi before it is compared with the query's
			// "distance" value.
			dist = DistanceUtils.km2mi(dist);
			
			boolean result;
			
			// WITHIN_X_MILES keeps rows at or inside the distance, and any other condition keeps
			// rows at or beyond it. Both tests are inclusive, so a row exactly at the distance
			// passes either way.
			if (filterItem.getCondition().equals(AdvancedSearchCondition.WITHIN_X_MILES)) {
				if (dist <= distanceToCompare) {
					result = true;
				} else {
					result = false;
				}
			} else {
				if (dist >= distanceToCompare) {
					result = true;
				} else {
					result = false;
				}
			}
			
			return result;
		} else if (filterItem.getField().getFieldType().equals("boolean")) {
			if (rowFieldValue.length() == 0) return false;
			// parseBoolean yields true only for "true" in any letter case. Any other non-empty
			// text, such as "yes", counts as false.
			Boolean rowFieldValueBool = Boolean.parseBoolean(rowFieldValue);
			Boolean queryBoolVal = Boolean.parseBoolean(filterItem.getQueryVarValue("single"));
			switch (filterItem.getCondition())	{
			case EQUALS:
				return rowFieldValueBool.equals(queryBoolVal);

			case NOT_EQUALS:
				return !rowFieldValueBool.equals(queryBoolVal);
			}
		}
		
		// Reached by unknown field types and by conditions a type does not handle.
		return false;
	}
	    
	
	
	/**
	 * Holds the data source and sort options given to its constructor and reads them on every
	 * compare.
	 */
	public static class MapComparator implements Comparator<Map> {

		private DataSource ds = null;
		private List<SortOption> sortOptions = null;
		
		public MapComparator(DataSource ds, List<SortOption> sortOptions) {
			super();
			this.ds = ds;
			this.sortOptions = sortOptions;
		}

		@Override
		public int compare(Map m1, Map m2) {
			
			int result = 0;

			// Checked options are tried in list order, and the first nonzero field result decides.
			// If every checked field ties, or no option is checked, the result is 0.
			for (SortOption sortOpt : sortOptions) {
				if (!sortOpt.isChecked()) 
					continue;
				
				result = compareByField(m1, m2, ds.getFieldById(sortOpt.getFieldId()));
				
				if (result != 0) {
					// The sort type is matched case-insensitively. Only DESC flips the sign, and
					// it flips only the deciding field's result; any other value sorts ascending.
					if ("DESC".equals(sortOpt.getSortType().toUpperCase())) {
						result = result * -1;
					}
					break;
				}				
			}
			
			return result;
		}

		/**
		 * A null or empty value sorts after a filled one in ascending order, and two empty values
		 * tie. For example, m1 empty and m2 "5" gives 1, so m1 goes last; under DESC it becomes
		 * -1, so m1 goes first.
		 */
		private int compareByField(Map m1, Map m2, DataField f) {
			
			Object o1 = m1.get(f.getId());
			Object o2 = m2.get(f.getId());

			if ((o1 == null) || (o1.toString().length() == 0))
				return ((o2 == null) || (o2.toString().length() == 0)) ? 0 : 1;

			if ((o2 == null) || (o2.toString().length() == 0))
				return -1;

			String f1 = o1.toString();
			String f2 = o2.toString();

			int	result = 0;
			
			if (f.getFieldType().equals("location")) {
				
				SLocationValue loc1 = LocationUtils.parseLocation(f1, "");
				SLocationValue loc2 = LocationUtils.parseLocation(f2, "");

				// Text that does not parse as a location is placed after parsed locations, just
				// like empty values.
				if (loc1 == null) {
					return loc2 == null ? 0 : 1;
				} else if (loc2 == null) {
					return -1;
				}

				// Locations sort by distance from the device's current location. Without a fix
				// every pair compares as equal.
				Location currentLocation = SnappiiApplication.getInstance().getLocation();
				
				if (currentLocation == null)
					return 0;

				double latitude = currentLocation.getLatitude();
				double longitude = currentLocation.getLongitude();
				
				double dist1 = DistanceUtils.calcDistance(loc1.getLatitude(), loc1.getLongitude(), latitude, longitude);
				double dist2 = DistanceUtils.calcDistance(loc2.getLatitude(), loc2.getLongitude(), latitude, longitude);
				
				// In ascending order, the location nearer to the device comes first.
				result = Double.compare(dist1, dist2);
			
			} else if (f.getFieldType().equals("datetime") || 
					f.getFieldType().equals("date") ||
					f.getFieldType().equals("time")) {

				Calendar cal1 = Utils.parceUTCDateTime(f.getFieldType(), f1);
				Calendar cal2 = Utils.parceUTCDateTime(f.getFieldType(), f2);

				// Unparsable dates sort after parsed ones, the same as empty values.
				if (cal1 == null) 
					return cal2 == null ? 0 : 1;
				
				if (cal2 == null)
					return -1;
				
				return cal1.compareTo(cal2);
			} else if (f.getFieldType().equals("numeric")) {
				// Non-numeric text makes parseDouble throw here and the exception leaves compare,
				// just as in the filter path.
				Double num1 = Double.parseDouble(f1);
				Double num2 = Double.parseDouble(f2);
				
				return num1.compareTo(num2);
			} else if (f.getFieldType().equals("boolean")) {
				// Text other than "true" parses as false, and false sorts before true.
				Boolean bool1 = Boolean.parseBoolean(f1);
				Boolean bool2 = Boolean.parseBoolean(f2);
				
				return bool1.compareTo(bool2);
			} else {
				// Other types compare as case-sensitive strings by UTF-16 code unit, so "Zed"
				// sorts before "apple".
				return f1.compareTo(f2);
			}

			// Only the location branch reaches this point; every other branch has already
			// returned.
			return result;
		}
	
	}		

}
