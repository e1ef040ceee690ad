package com.solrafen.snappii.database;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.solrafen.snappii.ui.view.SFormValue;

import org.apache.commons.lang3.SerializationUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * A form submit waiting in the outgoing queue: the form's values, the actions still to run, and
 * the report format the user chose. The form value and actions are stored serialized.
 */
@DatabaseTable(tableName = "FormSubmitTasks")
public class FormSubmitTaskRecord {
	public static final String ID_COLUMN = "id";
	public static final String FORM_VALUE_COLUMN = "formValue";
	public static final String ACTIONS_COLUMN = "actions";
	public static final String REPORT_TYPE_COLUMN = "userChosenReportType";
	public static final String CREATED_AT_COLUMN = "createdAt";
	public static final String FINISHED_COLUMN = "finished";

	/**
	 * The report format of an email action. The ordinal is sent to the server, and fromValue reads
	 * the 1-based choice of the format dialog (Excel, PDF, Both). NONE means the user was not
	 * asked.
	 */
	public enum UserChosenReportType {
		NONE, EXCEL, PDF, BOTH;

		public static UserChosenReportType fromValue(int value) {
			for (UserChosenReportType type : values()) {
				if (type.ordinal() == value) {
					return type;
				}
			}
			return NONE;
		}
	}

	@DatabaseField(columnName = ID_COLUMN, generatedId = true)
	private Integer id;

	@DatabaseField(columnName = FORM_VALUE_COLUMN, dataType = DataType.SERIALIZABLE)
	private SFormValue formValue;

	@DatabaseField(columnName = ACTIONS_COLUMN, dataType = DataType.SERIALIZABLE)
	private Actions actions;

	@DatabaseField(columnName = REPORT_TYPE_COLUMN)
	private UserChosenReportType userChosenReportType = UserChosenReportType.NONE;

	@DatabaseField(columnName = CREATED_AT_COLUMN)
	private Date createdAt;

	@DatabaseField(columnName = FINISHED_COLUMN)
	private boolean finished = false;

	/**
	 * ORMLite needs a no-argument constructor to build rows it reads.
	 */
	FormSubmitTaskRecord() {
	}

	public FormSubmitTaskRecord(SFormValue formValue, Actions actions) {
		this.formValue = formValue;
		this.actions = actions;
		this.createdAt = Calendar.getInstance().getTime();
	}

	/**
	 * A new, unsaved task with its own copies of the form value and the action list, so the two
	 * tasks can be changed and run separately.
	 */
	public FormSubmitTaskRecord(FormSubmitTaskRecord record) {
		this(SerializationUtils.clone(record.formValue), new Actions(record.actions.getList()));
		this.userChosenReportType = record.userChosenReportType;
	}

	public Integer getId() {
		return id;
	}

	public SFormValue getFormValue() {
		return formValue;
	}

	public Actions getActions() {
		return actions;
	}

	public UserChosenReportType getUserChosenReportType() {
		return userChosenReportType;
	}

	public void setUserChosenReportType(UserChosenReportType userChosenReportType) {
		this.userChosenReportType = userChosenReportType;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}
}
