/*
 * Holds the settings of a choice-list input control, read from its JSON definition by
 * parseFromJson. The options come either from a static list of strings or from a data source
 * described by a ChoiceFromDBOptions. In the data-source case, the ServerFilteredControl methods
 * read and write filter values on that object's server search options. Parsing sets the source,
 * selection type and view mode before the delimiter. Delimiters are normalised to end in a space.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.ui.view.SValue;
import com.solrafen.snappii.utils.ParsingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MultipleChoiceList extends LoginSignUpInput implements HasFieldId, ServerFilteredControl{

	/**
	 * Used when the JSON has no "delimiter" key; it already ends in a space, so setDelimiter keeps
	 * it unchanged.
	 */
	public static final String DELIMITER_DEFAULT = ", ";

	public enum SelectionType{
		SINGLE,
		MULTIPLE
	};

	public enum ChoiceListSource{
		DATA_SOURCE,
		STATIC_LIST
	};

	public enum ViewMode{
		STANDARD,
		EXTENDED
	};

	/**
	 * These defaults stand until parseFromJson runs; parseFromJson itself always sets the
	 * selection type, view mode and source.
	 */
	private SelectionType selectionType = SelectionType.SINGLE;
	private List<String> options = new ArrayList<String>();
	private boolean allowAddOptions;
	private String fieldId = "";
	private String delimiter;
	private String placeHolder = "";
	/**
	 * Replaced by a freshly built object when the JSON selects a data source; for static lists it
	 * stays as this default instance.
	 */
	private ChoiceFromDBOptions dbOptions = new ChoiceFromDBOptions();
	private ChoiceListSource choiceListSource = ChoiceListSource.STATIC_LIST;
	private ViewMode viewMode = ViewMode.STANDARD;

	@SuppressWarnings("UnusedDeclaration")
	public MultipleChoiceList(SnappiiButton base) {
		super(base);
	}

	/**
	 * The base state is built from the same JSON by the parent constructor before parseFromJson
	 * reads the control-specific keys.
	 */
	@SuppressWarnings("UnusedDeclaration")
	public MultipleChoiceList(SnappiiButton base, JsonObject json, Config config) {
		super(base, json);
		parseFromJson(json, config);
	}

	/**
	 * Data-source JSON needs "optionDataSourceId" and "bindingFieldId". Static-list JSON needs
	 * "allowAddOptions" and "options". A missing required key makes json.get return null, and the
	 * following getAs call then fails.
	 */
	public void parseFromJson(JsonObject json, Config config) {
		JsonElement selectionTypeEl = json.get("selectionType");
		if(selectionTypeEl != null){
			// Only the exact string "single" gives SINGLE; any other value, such as "multi", gives
			// MULTIPLE, while a missing key falls back to SINGLE.
			setSelectionType("single".equals(selectionTypeEl.getAsString())
					? SelectionType.SINGLE
					: SelectionType.MULTIPLE);
		}else{
			setSelectionType(SelectionType.SINGLE);
		}
		JsonElement viewModeElement = json.get("viewMode");
		if (viewModeElement != null) {
			// Only the exact text "Extended View" selects EXTENDED; any other string gives
			// STANDARD.
			boolean isStandard = ! "Extended View".equals(viewModeElement.getAsString());
			setViewMode(isStandard
					? ViewMode.STANDARD
					: ViewMode.EXTENDED);
		} else {
			setViewMode(ViewMode.STANDARD);
		}

		// Only the integer 1 switches to a data source; 0 or a missing key takes the static-list
		// branch.
		if(json.get("useOptionsDataSource") != null && json.get("useOptionsDataSource").getAsInt()==1){
			setChoiceListSource(ChoiceListSource.DATA_SOURCE);
			ChoiceFromDBOptions dataSourceOptions = new ChoiceFromDBOptions();
			dataSourceOptions.setDataSourceId(json.get("optionDataSourceId").getAsInt());
			dataSourceOptions.setFieldId(json.get("bindingFieldId").getAsString());
			if(json.get("multiChoiceParentControl") != null)
				dataSourceOptions.setParentMultipleInputId(json.get("multiChoiceParentControl").getAsString());

			JsonObject listSearchObject = json.has("listSearchOptions") ? json.get("listSearchOptions").getAsJsonObject() : null;

			// Search conditions and request params are resolved against the data source looked up
			// by id in config, so config must know that id.
			if(listSearchObject != null && !listSearchObject.isJsonNull()){
				dataSourceOptions.setServerSearchOptions(ParsingUtils.parseServerConditions(listSearchObject, config.getDataSourceById(dataSourceOptions.getDataSourceId())));
				dataSourceOptions.getServerSearchOptions().requestParams = ParsingUtils.parseRequestParams(listSearchObject, config.getDataSourceById(dataSourceOptions.getDataSourceId()));
			}
			// "listSortOptions" is handed over as-is, including when the key is missing and the
			// element is null.
			dataSourceOptions.setSortOptions(ParsingUtils.parseServerSortConditions(json.get("listSortOptions")).serverSortOptions);
			setDbOptions(dataSourceOptions);
			
		}else{
			setChoiceListSource(ChoiceListSource.STATIC_LIST);
			// The flag is true only for the string "1"; "0", "true" or any other value leaves
			// adding options disabled.
			setAllowAddOptions("1".equals(json.get("allowAddOptions").getAsString()));
			JsonArray optionsJson = json.get("options").getAsJsonArray();
			// An empty array leaves the existing options list in place, which is the initial empty
			// list unless set earlier.
			if(optionsJson.size() > 0){
				List<String> values = new ArrayList<String>();
				for(int i=0; i<optionsJson.size(); i++){
					values.add(optionsJson.get(i).getAsString());
				}
				setOptions(values);
			}
		}

		JsonElement delimiterElement = json.get("delimiter");
		setDelimiter(delimiterElement != null ? delimiterElement.getAsString() : DELIMITER_DEFAULT);
		// This runs after setDbOptions, so dbOptions is the object built above. Its search options
		// get their requestParams parsed again from "listSearchOptions".
		if(choiceListSource == ChoiceListSource.DATA_SOURCE){
			if(json.has("listSearchOptions")){
				JsonObject listSearchObject = json.get("listSearchOptions").getAsJsonObject();
				dbOptions.getServerSearchOptions().requestParams = ParsingUtils.parseRequestParams(listSearchObject, config.getDataSourceById(dbOptions.getDataSourceId()));
			}
		}
	}

	public String getPlaceHolder(){
		return placeHolder;
	}

	public void setPlaceHolder(String placeHolder){
		this.placeHolder = placeHolder;
	}

	public SelectionType getSelectionType() {
		return selectionType;
	}

	public void setSelectionType(SelectionType selectionType) {
		this.selectionType = selectionType;
	}

	public List<String> getOptions() {
		return options;
	}

	public void setOptions(List<String> options) {
		this.options = options;
	}

	public boolean isAllowAddOptions() {
		return allowAddOptions;
	}

	public void setAllowAddOptions(boolean allowAddOptions) {
		this.allowAddOptions = allowAddOptions;
	}

    public void setFieldId(String id) {
        this.fieldId = id;
    }

    public String getFieldId() {
        return fieldId;
    }

	public String getDelimiter() {
		return delimiter;
	}

	/**
	 * The delimiter must not be null. A non-empty value gains a trailing space unless it already
	 * has one, so "," becomes ", ", while ", " and "" are kept as given.
	 */
	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter.length() > 0 && !delimiter.endsWith(" ") 
				? delimiter + " " 
				: delimiter;
	}

	public ChoiceFromDBOptions getDbOptions() {
		return dbOptions;
	}

	public void setDbOptions(ChoiceFromDBOptions dbOptions) {
		this.dbOptions = dbOptions;
	}

	public void setChoiceListSource(ChoiceListSource choiceListSource) {
		this.choiceListSource = choiceListSource;
	}

	public ChoiceListSource getChoiceListSource() {
		return choiceListSource;
	}

	public ViewMode getViewMode() {
		return viewMode;
	}

	public void setViewMode(ViewMode viewMode) {
		this.viewMode = viewMode;
	}

	@Override
	public void setFilterValues(HashMap<String, SValue> filterValues) {
		// Stores the caller's map itself, so later changes to that map show through
		// getFilterValues.
		getDbOptions().getServerSearchOptions().searchFilterValues = filterValues;
	}

	@Override
	public HashMap<String, SValue> getFilterValues() {
		return getDbOptions().getServerSearchOptions().searchFilterValues;
	}

	@Override
	public List<String> getFilterVariables() {
		return getDbOptions().getServerSearchOptions().getVariables();
	}

	@Override
	public boolean isFilterReady() {
		// Readiness is decided by the server search options; a null dbOptions counts as not ready.
		return dbOptions != null && dbOptions.getServerSearchOptions().isFilterReady();
	}

	@Override
	public void clearFilterValues() {
		// The stored map is emptied in place rather than replaced, so any other holder of it sees
		// it emptied too.
		if (getDbOptions()!=null && getDbOptions().getServerSearchOptions().searchFilterValues != null) {
			getDbOptions().getServerSearchOptions().searchFilterValues.clear();
        }
	}

	public ParsingUtils.ServerSearchConditions getServerFilter() {
		return getDbOptions().getServerSearchOptions();
	}
}
