package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.adapters.STableInputItemsAdapter;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.Utils;

import java.util.List;

/**
 * Table input: its rows (STableInputItemsAdapter), each with edit and delete buttons, and an Add
 * button. Add and edit open the table's row form for a result (ENTER_TABLE_EDIT_FORM, start extras
 * table_id, position, parentControlId); the form that hosts the table hands the edited row back to
 * setRow. The rows are laid out one under another, so the table grows with them and the layout
 * moves the controls below it down.
 */
public class STableInputView extends LinearLayout implements SView<SValue>, SCanBeChanged, SCanBeCleared {
    public static final String TABLE_ID_KEY = "table_id";
    public static final String POSITION_KEY = "position";
    public static final String PARENT_CONTROL_ID_KEY = "parentControlId";

    private String controlId;
    private SnappiiFrame frame;
    private TableInput control;
    private STableInputValue value;
    private STableInputItemsAdapter adapter;
    private LinearLayout rowsLayout;
    private Button addButton;
    private SViewListener sViewListener = SViewListener.DUMMY;
    private UserInputListener userInputListener;
    private final DataSetObserver rowsObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            showRows();
        }

        @Override
        public void onInvalidated() {
            showRows();
        }
    };

    public STableInputView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        rowsLayout = new LinearLayout(context);
        rowsLayout.setOrientation(VERTICAL);
        addView(rowsLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addButton = new Button(context);
        addButton.setText(Utils.getLocalString("addButton", "Add"));
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editRow(-1, new SFormValue(control.getDetailFormId()));
            }
        });
        addView(addButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public static SView createView(Context context, TableInput control) {
        STableInputView view = new STableInputView(context);
        view.control = control;
        view.setControlId(control.getControlId());
        view.setFrame(control.getFrame());
        view.setValue(null);
        return view;
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    /**
     * The table's value itself: its rows are the live list the adapter shows.
     */
    @Override
    public STableInputValue getValue() {
        return value;
    }

    /**
     * The value from getValue, changed in place, only refreshes the rows. Another STableInputValue
     * is copied and shown; any other value keeps the rows and takes only its enabled state.
     */
    @Override
    public void setValue(SValue newValue) {
        if (newValue != value || adapter == null) {
            boolean isEnabled = newValue == null || newValue.isEnabled();
            if (newValue instanceof STableInputValue) {
                value = (STableInputValue) newValue.clone(getControlId());
            } else if (value == null) {
                value = new STableInputValue(getControlId());
            }
            value.setEnabled(isEnabled);
            setAdapter(new STableInputItemsAdapter(getContext(), this, sViewListener));
        }
        value.setEmpty(value.getRows().isEmpty());
        adapter.setViewsAreEnabled(value.isEnabled());
        addButton.setEnabled(value.isEnabled());
        adapter.notifyDataSetChanged();
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    private void setAdapter(STableInputItemsAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(rowsObserver);
        }
        adapter = newAdapter;
        adapter.registerDataSetObserver(rowsObserver);
    }

    /**
     * Rebuilds the rows from the adapter, reusing the row views of the same parity.
     */
    private void showRows() {
        SparseArray<View> oldRows = new SparseArray<View>();
        for (int i = 0; i < rowsLayout.getChildCount(); i++) {
            oldRows.put(i, rowsLayout.getChildAt(i));
        }
        rowsLayout.removeAllViews();
        for (int position = 0; position < adapter.getCount(); position++) {
            View row = adapter.getView(position, oldRows.get(position), rowsLayout);
            rowsLayout.addView(row);
        }
    }

    /**
     * Puts a row edited in the row form back: it replaces the row at position, or is added when
     * position is -1 (a row made with Add) or out of range.
     */
    public void setRow(int position, SFormValue row) {
        List<SFormValue> rows = value.getRows();
        if (position >= 0 && position < rows.size()) {
            rows.set(position, row);
        } else {
            rows.add(row);
        }
        setValue(value);
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
    }

    /**
     * Opens the row form for position (-1 for a new row). The table's value is reported first, so
     * the hosting form keeps it while the row form is shown.
     */
    private void editRow(int position, SFormValue row) {
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
        row.setParentControlId(getControlId());
        Bundle arguments = new Bundle();
        arguments.putString(TABLE_ID_KEY, getControlId());
        arguments.putInt(POSITION_KEY, position);
        arguments.putString(PARENT_CONTROL_ID_KEY, getControlId());
        SnappiiApplication.getFormManager().pushFormForResult(row, FormManager.NavigationAction.ENTER_TABLE_EDIT_FORM, arguments);
    }

    public UserInputListener getUserInputListener() {
        return userInputListener;
    }

    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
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
        if (adapter != null) {
            adapter.setSViewListener(this.sViewListener);
        }
    }

    @Override
    public void clear() {
        setValue(new STableInputValue(getControlId()));
    }
}
