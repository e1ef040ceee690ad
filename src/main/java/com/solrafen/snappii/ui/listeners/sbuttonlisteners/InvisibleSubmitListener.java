/*
 * Submits a form's values without showing the form: it builds a fresh form value from parent data,
 * auto-fill and formulas, waits until every calculated field has reported, then saves the task to
 * outgoing and sends it. execute prepares the value and runs both formula managers, which call
 * back into valueRecalculated and defaultValueRecalculated. The callback that empties
 * calculatedControls starts beginSubmission, or execute starts it directly when the form has no
 * calculated fields. Online, the user may first pick a report format; offline, a dialog may defer
 * sending. When an async submit started by startSubmission finishes, its results are handled and
 * the invalidate listener is told.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.database.Actions;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.FormSubmitTaskRecord;
import com.solrafen.snappii.interfaces.InvalidateListener;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.ActionResult;
import com.solrafen.snappii.ui.activities.AsyncFormSubmit;
import com.solrafen.snappii.ui.activities.AutoFiller;
import com.solrafen.snappii.ui.activities.FormLevelAutoFiller;
import com.solrafen.snappii.ui.activities.FormSubmitResultsHandler;
import com.solrafen.snappii.ui.listeners.VisibleReportListener;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.DSCalculatedFieldView;
import com.solrafen.snappii.ui.view.DefaultValueFormulasManager;
import com.solrafen.snappii.ui.view.FormAction;
import com.solrafen.snappii.ui.view.FormView;
import com.solrafen.snappii.ui.view.SFormValue;
import com.solrafen.snappii.ui.view.SValue;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The class is both the trigger and the formula listener; item list, enable and show results are
 * ignored, and only value and default value results reach the form value and the pending-field
 * count.
 */
public class InvisibleSubmitListener implements Executor, ControlValueFormulasManager.OnItemListValueRecalculatedListener, ControlValueFormulasManager.OnDefaultValueRecalculatedListener, ControlValueFormulasManager.OnValueRecalculatedListener, ControlValueFormulasManager.OnEnableRecalculatedListener, ControlValueFormulasManager.OnShowRecalculatedListener{

	private Context context;
	private UniversalFormControl control;
	private SFormValue formValue;
	private SFormValue parentFormValue;
	/**
	 * Ids of calculated fields still waiting for a result; it is filled in prepareFormValue and
	 * drained in valueRecalculated, and becoming empty is the signal to submit.
	 */
	private Map<String, CalculatedField> calculatedControls = new ConcurrentHashMap<String, CalculatedField>();
	private SViewFactory viewFactory;
	private DefaultValueFormulasManager defaultValueFormulasManager;
	private ControlValueFormulasManager formulasManager;
	/**
	 * Every control on every page keyed by id; a later page's control replaces an earlier one with
	 * the same id.
	 */
	private Map<String, SnappiiButton> controls;
	private InvalidateListener invalidateListener;

    public InvisibleSubmitListener(Context context, UniversalFormControl control, SFormValue parentFormValue) {
        this.control = control;
        this.context = context;
		this.parentFormValue = parentFormValue;
		viewFactory = new SViewFactory(context, NewSnappiiRequestor.getSharedInstance());
	}


	@Override
    public void execute() {
		prepareFormValue();
		// Read before recalculating: if the managers report results during recalculateAll, the map
		// may already be empty afterwards, and checking it then would start a second submission
		// here.
		boolean waitForCalculatedFields = !calculatedControls.isEmpty();
		defaultValueFormulasManager.recalculateAll();
		formulasManager.recalculateAll();
		// With no calculated field to wait for, no callback starts the submission.
		if (!waitForCalculatedFields) {
			beginSubmission();
		}
	}

	private void beginSubmission(){
		// The task is compiled and saved to outgoing before the connection check, so it is kept
		// whether or not it is sent now.
		final FormSubmitTaskRecord formSubmitTaskRecord = SubmitUtils.compileSubmitTask(context, control, formValue);
		SubmitUtils.saveFormToOutgoing(context, formSubmitTaskRecord);

		if (Utils.isConnected()) {
			if (needUserFormatChoice()) {
				askFormatAndStart(formSubmitTaskRecord);
			} else {
				startSubmission(formSubmitTaskRecord);
			}
		} else {
			final Actions actions = formSubmitTaskRecord.getActions();

			// Offline, the actions are split: a datasource submit not in command mode is
			// remembered (the last such one wins), and any other action marks the task as needing
			// the network.
			boolean hasOtherActions = false;
			FormAction datasourceAction = null;

			for (FormAction formAction : actions.getList()) {
				if ("submitByDatasource".equals(formAction.getActionType()) && !formAction.isUseCommandMode()) {
					datasourceAction = formAction;
				} else {
					hasOtherActions = true;
				}
			}

			DataSource dataSourceForSubmit = null;
			if (datasourceAction != null) {
				dataSourceForSubmit = SnappiiApplication.getConfig().getDataSourceById(datasourceAction.getDataSourceId());
			}

			// The dialog is shown only when something needs the network: another action, or a
			// datasource submit to a remote datasource. A task whose only action is a submit to a
			// local datasource, or that has no actions at all, is submitted right away.
			if (hasOtherActions || (dataSourceForSubmit != null && dataSourceForSubmit.isRemote())) {

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(Utils.getLocalString("submitFormInOfflineMode", "No Internet Connection. Data will be sent automatically next time you run the app." ))
						.setCancelable(false)
						.setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// OK runs the two-argument AsyncFormSubmit, so no results handler
								// runs and the invalidate listener is not called on this path.
								new AsyncFormSubmit(context, formSubmitTaskRecord).execute();
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				startSubmission(formSubmitTaskRecord);
			}
		}

	}

	/**
	 * Order matters: datasource item first, then the controls map, form-level auto-fill, item
	 * auto-fill for controls still without a value, the pending calculated set, and last the
	 * managers that read all of these.
	 */
	private void prepareFormValue(){
		formValue = new SFormValue(control.getControlId());
		DatasourceItem datasourceItem = makeDatasourceItem(parentFormValue);

		formValue.setDatasourceItem(datasourceItem);
		FormAction action = control.getDataSourceAction();
		if (action != null) {
			// UPDATE and ADD both set mode 2; any other submission type, or no datasource action,
			// leaves the mode as created.
			switch (action.getSubmissionType()) {
				case UPDATE:
					formValue.setMode(2);
					break;
				case ADD:
					formValue.setMode(2);
					break;
			}
		}

		controls = new HashMap<String, SnappiiButton>();
		for (List<SnappiiButton> page: control.getPages()) {
			for (SnappiiButton snappiiButton: page) {
				controls.put(snappiiButton.getControlId(), snappiiButton);
			}
		}
		List<SValue> formLevelAutoFill = new FormLevelAutoFiller().getAutoFillValues(control);
		formValue.addControlValues(formLevelAutoFill);
		AutoFiller autofiller = new AutoFiller(FormView.Type.DEFAULT);
		DatasourceItem autoFillItem = autofiller.getAutoFillItem(control, formValue);
		// Add auto fill values to form
		if (autoFillItem != null) {
			// The loop variable shadows the control field, so inside this loop control is a page
			// control; only controls with no value yet are filled, so form-level auto-fill values
			// win.
			for (SnappiiButton control : controls.values()) {
				if (formValue.getValueByControlId(control.getControlId()) == null) {
					SValue autoFillSValue = DataSourceUtils.getValueFromDatasourceItem(autoFillItem, control);
					if (autoFillSValue != null) {
						autoFillSValue.setControlId(control.getControlId());
						formValue.addControlValue(autoFillSValue);
					}
				}
			}
		}
		// Cleared so that a repeated execute counts only this form's calculated fields, not
		// leftovers from an earlier run.
		calculatedControls.clear();
		for (SnappiiButton control : controls.values()) {
			if (control instanceof CalculatedField) {
				calculatedControls.put(control.getControlId(), (CalculatedField)control);
			}
		}
		List<SnappiiButton> controlsWithDefaultValues = DefaultValueFormulasManager.getControlsWithoutValues(controls.values(), formLevelAutoFill);
		defaultValueFormulasManager = new DefaultValueFormulasManager(controlsWithDefaultValues, formValue);
		defaultValueFormulasManager.setDefaultValueRecalculatedListener(this);
		formulasManager = new ControlValueFormulasManager(controls.values(), formValue);
		formulasManager.setListeners(this, this, this, this, this);
	}




	/**
	 * Without a parent the item is empty. With an AdvancedControl parent and a datasource action
	 * aimed at another datasource, it is an empty child of the parent item; for example parent
	 * item in datasource 5 and target 7 gives a child for 7. Every other parent case, such as
	 * target 5 here, gives an empty item whose parent item is set.
	 */
	private DatasourceItem makeDatasourceItem(SFormValue parentFormValue) {
		DatasourceItem datasourceItem = null;
		if (parentFormValue == null) {
			datasourceItem = DatasourceItem.createEmpty();
		} else {
			SnappiiButton parentControl = SnappiiApplication.getConfig().<SnappiiButton> getControlById(parentFormValue.getParentControlId());
			if (parentControl instanceof AdvancedControl) {
				FormAction dataSourceAction = control.getDataSourceAction();
				if (dataSourceAction != null) {
					DataSource datasourceToSubmit = SnappiiApplication.getConfig().getDataSourceById(dataSourceAction.getDataSourceId());
					if (datasourceToSubmit != null && datasourceToSubmit.getId() != parentFormValue.getDatasourceItem().getDataSourceId().intValue()) {
						datasourceItem = DatasourceItem.createEmptyChild(parentFormValue.getDatasourceItem(), datasourceToSubmit.getId());
					}
				}
			}
			if (datasourceItem == null) {
				datasourceItem = DatasourceItem.createEmpty();
				datasourceItem.setParentItem(parentFormValue.getDatasourceItem());
			}
		}
		return datasourceItem;
	}

	private void askFormatAndStart(final FormSubmitTaskRecord formSubmitTaskRecord){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(Utils.getLocalString("chooseFormatDialogTitle", "Choose format of report"));

		CharSequence[] items = new CharSequence[]{
				Utils.getLocalString("xlsFormat", "Excel"),
				Utils.getLocalString("pdfFormat", "PDF"),
				Utils.getLocalString("bothFormat", "Both") };

		// Choices 0, 1 and 2 become report types 1, 2 and 3 via fromValue(position + 1); position
		// 2, the third entry, is preselected. Dismissing the dialog without OK starts no
		// submission, though the task stays in outgoing.
		builder.setSingleChoiceItems(items, 2, null);

		builder.setPositiveButton(Utils.getLocalString("OkButton", "Ok"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				AlertDialog alertDialog = (AlertDialog) dialog;
				int selectedPosition = alertDialog.getListView().getCheckedItemPosition();
				formSubmitTaskRecord.setUserChosenReportType(FormSubmitTaskRecord.UserChosenReportType.fromValue(selectedPosition + 1));
				startSubmission(formSubmitTaskRecord);
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * True only when the control allows a format choice; with report sharing enabled that alone
	 * suffices, otherwise some email TextInput marked to send a copy must also hold a non-empty
	 * value.
	 */
	private boolean needUserFormatChoice(){
		boolean result = control.isAllowUserChooseFormat();
		if (result) {
			if (!control.isEnableFormReportSharing()) {
				result = false;
				for (SnappiiButton snappiiButton: controls.values()) {
					if (snappiiButton instanceof TextInput) {
						TextInput textInput = (TextInput) snappiiButton;
						if (textInput.getDataType() == DataType.EMAIL && textInput.isSendDataCopy()) {
							String controlId = snappiiButton.getControlId();
							SValue emailvalue = formValue.getValueByControlId(controlId);
							if (emailvalue != null && !emailvalue.isEmpty()) {
								result = true;
								break;
							}
						}
					}
				}
			}
		}
		return result;
	}


	private void startSubmission(final FormSubmitTaskRecord formSubmitTaskRecord) {
		new AsyncFormSubmit(context, formSubmitTaskRecord, false, new VisibleReportListener(context, control, formValue)) {
			@Override
			public void onFormSubmitted(List<ActionResult> results) {
				FormSubmitResultsHandler submitResultsHandler = new FormSubmitResultsHandler(context, control, results, false);
				submitResultsHandler.setShowMessages(control.isShowMessages());
				// Both handler callbacks are empty, so nothing here reacts to success or error
				// beyond the handler itself.
				submitResultsHandler.setHandleListener(new FormSubmitResultsHandler.HandleListener() {
					@Override
					public void onHandled() {
					}

					@Override
					public void onError() {
					}
				});
				submitResultsHandler.handle(context);
				if (invalidateListener != null) {
					// Inside this anonymous subclass this is the AsyncFormSubmit, not this
					// listener, so that is what the invalidate listener receives.
					invalidateListener.invalidated(this);
				}
			}
		}.execute();
	}



	@Override
	public void itemListValueRecalculated(String updatedControlId, String formula, String value) {
	}

	/**
	 * The result is written into both form values with the parent datasource item as context. A
	 * DSCalculatedField then waits for its view to finish before it counts as done; any other id
	 * is removed at once. For example, with fields A and B pending, A's result leaves {B}, and B's
	 * result empties the map and starts the submission.
	 */
	@Override
	public void valueRecalculated(String controlId, String value) {
		if (formValue != null) {
			SnappiiButton control = controls.get(controlId);
			SValue sValue = viewFactory.createControlValue(control, formValue.getDatasourceItem().getParentItem());
			sValue.setTextValue(value);
			sValue.setEmpty(false);
			formValue.addControlValue(sValue);
			formulasManager.getFormValue().addControlValue(sValue);
		}
		CalculatedField calculatedField = calculatedControls.get(controlId);
		if (calculatedField instanceof DSCalculatedField) {
			// The view starts from an empty stub value, and refresh makes it compute; its
			// onValueChanged stores the real value and removes the id.
			DSCalculatedFieldView view = DSCalculatedFieldView.createView(context, (DSCalculatedField) calculatedField);
			final SValue stubValue = SValue.createEmpty();
			stubValue.setControlId(controlId);
			view.setValue(stubValue);
			view.setSViewListener(new SViewListener() {
				@Override
				public void onValueChanged(SView view) {
					formValue.addControlValue(view.getValue());

					// A field reported twice has two views; only the first of them to finish counts.
					if (calculatedControls.remove(view.getControlId()) != null && calculatedControls.isEmpty()) {
						beginSubmission();
					}
				}

				@Override
				public boolean wantReceive() {
					return true;
				}
			});
			view.refresh();
		} else if (calculatedControls.remove(controlId) != null && calculatedControls.isEmpty()) {
			// Only the last calculated field to report starts the submission, once.
			beginSubmission();
		}
	}

	@Override
	public void enableRecalculated(String controlId, boolean isEnable) {
	}

	@Override
	public void defaultValueRecalculated(String controlId, String value) {
		// Default values take the same path, so a calculated field resolved by its default also
		// counts toward completion.
		valueRecalculated(controlId, value);
	}

	@Override
	public void showRecalculated(String controlId, boolean isVisible) {

	}

	/**
	 * Must be set before a submission started by startSubmission finishes for the listener to be
	 * called.
	 */
	public void setInvalidateListener(InvalidateListener invalidateListener) {
		this.invalidateListener = invalidateListener;
	}
}
