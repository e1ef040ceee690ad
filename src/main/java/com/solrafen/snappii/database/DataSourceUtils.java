package com.solrafen.snappii.database;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AudioPlayer;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.HasFieldId;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.PdfFormDataMapping;
import com.solrafen.snappii.config.controls.PhotoInput;
import com.solrafen.snappii.config.controls.RadioGroup;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.ui.view.PDFForms.PdfField;
import com.solrafen.snappii.ui.view.SAudioValue;
import com.solrafen.snappii.ui.view.SBooleanValue;
import com.solrafen.snappii.ui.view.SCalendarValue;
import com.solrafen.snappii.ui.view.SCodeValue;
import com.solrafen.snappii.ui.view.SFileValue;
import com.solrafen.snappii.ui.view.SImageValue;
import com.solrafen.snappii.ui.view.SLocationValue;
import com.solrafen.snappii.ui.view.SPdfFormValue;
import com.solrafen.snappii.ui.view.SRadioInputValue;
import com.solrafen.snappii.ui.view.STableValueBase;
import com.solrafen.snappii.ui.view.SValue;
import com.solrafen.snappii.ui.view.SVideoValue;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.Aggregates;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Conversions between form values and data-source rows. Rows hold text in the server's forms:
 * dates as Utils.formatLocalDateTimeToUTC writes them, locations as "latitude,longitude", files as
 * their path or URL. Items hold the same fields as values typed by the field type.
 */
public class DataSourceUtils {

	/**
	 * The code of a custom list operation's own error, whose message is shown to the user.
	 */
	public static final int ERROR_CUSTOM = 1;

	private DataSourceUtils() {
	}

	/**
	 * Puts one field of a row into the item: its text into the raw values and a value typed by the
	 * data source's field into the values. Keys that are not fields of the data source, such as an
	 * aggregate "result", become text values. The snappii_primary_key field also sets the item's
	 * key.
	 */
	public static void fillDataSourceItem(DataSource dataSource, DatasourceItem item, String key, String value) {
		item.getRawValues().put(key, value);
		if (DataSource.PRIMARY_KEY_FIELD_ID.equals(key)) {
			item.setSnappiiPrimaryKey(value);
		}
		DataField field = dataSource != null ? dataSource.getFieldById(key) : null;
		String fieldType = field != null ? field.getFieldType() : "text";
		item.getValues().put(key, createValue(fieldType, key, value));
	}

	/**
	 * Types an aggregate column of a grouped row. MIN, MAX, FIRST and LAST keep the type of the
	 * field they read; COUNT, SUM and AVG are numbers, kept as text. Other keys are left as
	 * fillDataSourceItem put them.
	 */
	public static void fillAggregateDataSourceItem(DataSource dataSource, DatasourceItem item, Aggregates aggregates,
			String key, String value) {
		if (aggregates == null) {
			return;
		}
		AggregateFunction function = aggregates.getAggregateFunctions().get(key);
		if (function == null) {
			return;
		}
		String fieldType = "text";
		DataSourceEnums.AggregateFunctionType type = function.getFunctionType();
		if (type == DataSourceEnums.AggregateFunctionType.MIN || type == DataSourceEnums.AggregateFunctionType.MAX
				|| type == DataSourceEnums.AggregateFunctionType.FIRST || type == DataSourceEnums.AggregateFunctionType.LAST) {
			DataField affectedField = dataSource.getFieldById(function.getAffectedField());
			if (affectedField != null) {
				fieldType = affectedField.getFieldType();
			}
		}
		item.getRawValues().put(key, value);
		item.getValues().put(key, createValue(fieldType, key, value));
	}

	/**
	 * A value of the field type holding the row text. Unreadable dates and locations stay text.
	 */
	private static SValue createValue(String fieldType, String key, String text) {
		SValue value = null;
		if ("date".equals(fieldType) || "datetime".equals(fieldType) || "time".equals(fieldType)) {
			Calendar calendar = StringUtils.isBlank(text) ? null : Utils.parceUTCDateTime(fieldType, text);
			if (calendar != null) {
				SCalendarValue calendarValue = new SCalendarValue(key);
				calendarValue.setFormat("date".equals(fieldType) ? DataType.DATE
						: "time".equals(fieldType) ? DataType.TIME : DataType.DATETIME);
				calendarValue.setCalendar(calendar);
				value = calendarValue;
			}
		} else if ("location".equals(fieldType)) {
			SLocationValue locationValue = StringUtils.isBlank(text) ? null : LocationUtils.parseLocation(text, key);
			if (locationValue != null) {
				locationValue.setControlId(key);
				locationValue.setTextValue(text);
				value = locationValue;
			}
		} else if ("image".equals(fieldType) || "audio".equals(fieldType) || "video".equals(fieldType)) {
			SFileValue fileValue = "image".equals(fieldType) ? new SImageValue(key)
					: "audio".equals(fieldType) ? new SAudioValue(key) : new SVideoValue(key);
			fileValue.setPath(text);
			fileValue.setTextValue(text != null ? text : "");
			value = fileValue;
		} else if ("boolean".equals(fieldType)) {
			value = new SBooleanValue(key);
			value.setTextValue(text != null ? text : "");
		}
		if (value == null) {
			value = new SValue(key);
			value.setTextValue(text != null ? text : "");
		}
		value.setEmpty(StringUtils.isEmpty(text));
		return value;
	}

	/**
	 * The row text a form value is stored as.
	 */
	private static String toDataSourceText(SValue value) {
		if (value instanceof SCalendarValue) {
			SCalendarValue calendarValue = (SCalendarValue) value;
			if (calendarValue.getCalendar() == null || value.isEmpty()) {
				return "";
			}
			DataType format = calendarValue.getFormat() != null ? calendarValue.getFormat() : DataType.DATETIME;
			return Utils.formatLocalDateTimeToUTC(format, calendarValue.getCalendar().getTime());
		} else if (value instanceof SLocationValue) {
			SLocationValue locationValue = (SLocationValue) value;
			return value.isEmpty() ? "" : locationValue.getLatitude() + "," + locationValue.getLongitude();
		} else if (value instanceof SFileValue) {
			String path = ((SFileValue) value).getPath();
			return path != null ? path : "";
		} else if (value instanceof SPdfFormValue) {
			String path = ((SPdfFormValue) value).getPath();
			return path != null ? path : "";
		}
		String text = value.getTextValue();
		return text != null ? text : "";
	}

	private static String getFieldId(SValue value) {
		SnappiiButton control = SnappiiApplication.getConfig().getControlById(value.getControlId());
		if (control instanceof HasFieldId) {
			String fieldId = ((HasFieldId) control).getFieldId();
			if (StringUtils.isNotBlank(fieldId)) {
				return fieldId;
			}
		}
		return null;
	}

	/**
	 * Field id to row text for every value whose control is bound to a field. Table values are
	 * left out: their rows go to their own data sources.
	 */
	public static Map<String, String> getDatasourceValues(Collection<SValue> values) {
		Map<String, String> result = new HashMap<String, String>();
		for (SValue value : values) {
			if (value == null || value instanceof STableValueBase) {
				continue;
			}
			String fieldId = getFieldId(value);
			if (fieldId != null) {
				result.put(fieldId, toDataSourceText(value));
			}
		}
		return result;
	}

	/**
	 * The values of a table selection form, without those of the list's cell controls: the cells
	 * show the listed rows, which are submitted as the selection's own rows.
	 */
	public static Map<String, String> getDatasourceValuesFromTableSelection(TableSelectionControl control,
			Collection<SValue> values) {
		Set<String> cellControlIds = new HashSet<String>();
		List<SnappiiButton> cellControls = control.getCellControls();
		if (cellControls != null) {
			for (SnappiiButton cellControl : cellControls) {
				cellControlIds.add(cellControl.getControlId());
			}
		}
		Map<String, String> result = new HashMap<String, String>();
		for (SValue value : values) {
			if (value == null || value instanceof STableValueBase || cellControlIds.contains(value.getControlId())) {
				continue;
			}
			String fieldId = getFieldId(value);
			if (fieldId != null) {
				result.put(fieldId, toDataSourceText(value));
			}
		}
		return result;
	}

	/**
	 * Each filled-in PDF field that the control maps to a data-source field, plus the URL of the
	 * filled PDF in the control's PDF URL field.
	 */
	public static Map<String, String> getDatasourceValuesFromPdfForm(PdfFormControl control, SPdfFormValue pdfFormValue) {
		Map<String, String> result = new HashMap<String, String>();
		Map<String, PdfFormDataMapping> mappings = control.getPdfFormDataMappings();
		if (mappings != null && pdfFormValue != null) {
			for (PdfField pdfField : pdfFormValue.getPdfFormFields()) {
				PdfFormDataMapping mapping = mappings.get(pdfField.name);
				if (mapping != null) {
					result.put(mapping.getFieldId(), pdfField.value != null ? pdfField.value : "");
				}
			}
		}
		if (StringUtils.isNotBlank(control.getPdfUrlFieldId()) && pdfFormValue != null) {
			result.put(control.getPdfUrlFieldId(), pdfFormValue.getPath() != null ? pdfFormValue.getPath() : "");
		}
		return result;
	}

	/**
	 * Control id to row text for every value of the form, sent as a custom operation's inputs.
	 */
	public static Map<String, String> getValuesForCustomCommand(List<SValue> values) {
		Map<String, String> result = new HashMap<String, String>();
		for (SValue value : values) {
			if (value != null && !(value instanceof STableValueBase)) {
				result.put(value.getControlId(), toDataSourceText(value));
			}
		}
		return result;
	}

	/**
	 * The item's value of the field the control is bound to, as the kind of value the control's
	 * view shows, bound to the control's id. Null when the control has no field or the item does
	 * not hold it.
	 */
	public static SValue getValueFromDatasourceItem(DatasourceItem item, SnappiiButton control) {
		if (item == null || !(control instanceof HasFieldId)) {
			return null;
		}
		String fieldId = ((HasFieldId) control).getFieldId();
		if (StringUtils.isBlank(fieldId) || !(item.getValues().containsKey(fieldId) || item.getRawValues().containsKey(fieldId))) {
			return null;
		}
		String controlId = control.getControlId();
		SValue stored = item.getValues().get(fieldId);
		String text = item.getRawValues().get(fieldId);
		if (text == null) {
			text = stored != null && stored.getTextValue() != null ? stored.getTextValue() : "";
		}
		SValue value;
		if (control instanceof BooleanInput) {
			value = new SBooleanValue(controlId);
			value.setTextValue(text);
		} else if (control instanceof RadioGroup) {
			SRadioInputValue radioValue = new SRadioInputValue(controlId);
			radioValue.setChecked(StringUtils.isNotEmpty(text) && text.equals(control.getTitle()));
			value = radioValue;
		} else if (control instanceof TextInput && isDateType(((TextInput) control).getDataType())) {
			DataType format = ((TextInput) control).getDataType();
			SCalendarValue calendarValue = new SCalendarValue(controlId);
			calendarValue.setFormat(format);
			Calendar calendar = stored instanceof SCalendarValue ? ((SCalendarValue) stored).getCalendar() : null;
			if (calendar == null && StringUtils.isNotBlank(text)) {
				calendar = Utils.parceUTCDateTime(Utils.getDataFieldType(format), text);
			}
			calendarValue.setCalendar(calendar != null ? (Calendar) calendar.clone() : null);
			value = calendarValue;
		} else if (control instanceof LocationInput) {
			SLocationValue locationValue = new SLocationValue(controlId);
			locationValue.setTextValue(stored instanceof SLocationValue ? ((SLocationValue) stored).getLatitude() + ","
					+ ((SLocationValue) stored).getLongitude() : text);
			value = locationValue;
		} else if (control instanceof PhotoInput || control instanceof VideoInput || control instanceof AudioPlayer) {
			SFileValue fileValue = control instanceof PhotoInput ? new SImageValue(controlId)
					: control instanceof VideoInput ? new SVideoValue(controlId) : new SAudioValue(controlId);
			fileValue.setPath(stored instanceof SFileValue ? ((SFileValue) stored).getPath() : text);
			fileValue.setTextValue(text);
			value = fileValue;
		} else if (control instanceof CodeInput) {
			SCodeValue codeValue = new SCodeValue(controlId);
			codeValue.setTextValue(text);
			value = codeValue;
		} else if (stored != null) {
			value = stored.clone(controlId);
		} else {
			value = new SValue(controlId);
			value.setTextValue(text);
		}
		value.setControlId(controlId);
		value.setEmpty(StringUtils.isEmpty(text));
		return value;
	}

	private static boolean isDateType(DataType type) {
		return type == DataType.DATE || type == DataType.TIME || type == DataType.DATETIME;
	}

	public static SValue getValueFromDSByFiledId(DatasourceItem item, String fieldId) {
		return item != null ? item.getValues().get(fieldId) : null;
	}
}
