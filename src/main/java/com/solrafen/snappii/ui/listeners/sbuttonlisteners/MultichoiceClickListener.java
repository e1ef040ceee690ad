/*
 * Handles a tap on a multiple-choice control in a form: when the parent view is a FormView and the
 * configured control is a MultipleChoiceList, it recalculates that control over the given buttons
 * and form value if the list has database options, then opens the choice dialog if the view is an
 * SMultiChoiceView. Any other parent view is logged and ignored.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.util.Log;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.FormView;
import com.solrafen.snappii.ui.view.SFormValue;
import com.solrafen.snappii.ui.view.SMultiChoiceView;
import com.solrafen.snappii.ui.view.SView;

import java.util.List;

public class MultichoiceClickListener implements Executor{

    private final static String TAG = MultichoiceClickListener.class.getSimpleName();

	private String controlId;
	private View parentView;
	private SFormValue formValue;
	private List<SnappiiButton> buttons;
	private SView view;

	public MultichoiceClickListener(String controlId, List<SnappiiButton> buttons, View parentView, SView view, SFormValue formValue) {
		this.controlId = controlId;
		this.parentView = parentView;
		this.formValue = formValue;
		this.buttons = buttons;
		this.view = view;
	}

	@Override
    public void execute() {
		if(!(parentView instanceof FormView)){
			Log.e(TAG, "Invalid parent view for select button");
			return;
		}

		SnappiiButton button = SnappiiApplication.getConfig().<SnappiiButton>getControlById(controlId);
		if (button instanceof MultipleChoiceList) {
			MultipleChoiceList list = (MultipleChoiceList)button;
			if (list.getDbOptions() != null) {
				// A new manager is built on each tap, so the options are recalculated from the
				// current form values before the dialog opens.
				ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(buttons, formValue, true);
				formulasManager.recalculateControl(controlId);
			}
			// The dialog opens even when no recalculation ran because the list has no database
			// options.
			if (view instanceof SMultiChoiceView) {
				((SMultiChoiceView)view).showChoicesDialog();
			}
		}
	}
}
