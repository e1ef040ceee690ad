/*
 * Adapts datasource items into list rows built from the list control's cell controls, and shows a
 * single error row when loading fails. getView stores a fresh SFormValue for the position in
 * formValues. It then builds a row only when the recycled view lacks this adapter's marker tag,
 * and runs setValues, setEditOverlay and performCalculations in that order, each reading the same
 * formValues entry and the ViewHolder kept on the row. Selection is held twice: checkedList maps
 * positions to checks, and hashCodesToBeChecked holds item hash codes, which rebuildCheckedList
 * maps back to positions after every load. DataSourceAdapter callbacks update error and scroll
 * state and are then forwarded to the Listener.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.AdvancedListControl;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.SelectDataQuery;
import com.solrafen.snappii.interfaces.InvalidateListener;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.ui.activities.DataSourceAdapter;
import com.solrafen.snappii.ui.adapters.FormPageAdapter;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.SButtonActionFactory;
import com.solrafen.snappii.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CellViewAdapter extends ArrayAdapter<DatasourceItem> implements ListAdapter, DataSourceAdapter.Listener {
    public static final String TAG = CellViewAdapter.class.getSimpleName();
    /**
     * Tag key under which every control view stores its adapter position as an Integer; the button
     * and value-change listeners read it back with parseInt of its string form.
     */
    public static final int ITEM_POSITION_KEY = -1;
    public static final int DUMMY_KEY = -2; //тег, которым помечаются вью, созданные этим адаптером
    /**
     * Tag key under which the row root stores its ViewHolder, so controls and formula managers are
     * found without searching the view tree.
     */
    public static final int VIEW_HOLDER_KEY = -3;
    /**
     * Used in pixels as the row height when the control gives a cell height of zero or less.
     */
    public static final int DEFAULT_CELL_HEIGHT = 80;
    protected final SBaseListView advancedListView;
    private final SViewFactory viewFactory;
    private final DataSourceAdapter dsAdapter;
    /**
     * Prototypes built once from the cell controls; createView copies each row's formula managers
     * from them.
     */
    private final ControlValueFormulasManager formulasManagerPrototype;
    private final DefaultValueFormulasManager defaultValueFormulasManagerPrototype;
    /**
     * The two stripe drawables are shared by every row and are applied only when a row is created.
     */
    private ColorDrawable evenRowBackground;
    private ColorDrawable oddRowBackground;
    /**
     * One SFormValue per adapter position, replaced on every getView; entries for positions no
     * longer shown remain in the map.
     */
    private HashMap<Integer, SFormValue> formValues;
    /**
     * Checks by adapter position; unchecking stores false instead of removing the key.
     */
    private SparseBooleanArray checkedList;
    /**
     * Identity marker: only views built by createView carry it under DUMMY_KEY, so only they are
     * reused.
     */
    private Object dummy = new Object();
    private Listener listener;
    /**
     * First visible position recorded when loading starts, restored once the data arrives.
     */
    private int savedPosition;
    private boolean isDataSourceError = false;
    /**
     * Selection by item hash code, so checks survive reloads that move items to other positions.
     */
    private Set<Integer> hashCodesToBeChecked = new HashSet<Integer>();
    /**
     * When set, rows show the edit overlay; null means the adapter is not in edit mode.
     */
    private EditPermission editPermission;
    private InvalidateListener invalidateListener;


    /**
     * Registers itself as the datasource listener, so loading callbacks arrive here from
     * construction on.
     */
    public CellViewAdapter(Context ctx, SBaseListView advancedListView, DataSourceAdapter dsAdapter) {
        // ArrayAdapter's own list stays empty, because count and items are read from the
        // datasource adapter instead.
        super(ctx, android.R.layout.list_content);
        this.advancedListView = advancedListView;
        this.viewFactory = new SViewFactory(getContext(), dsAdapter.getRequestor());
        this.dsAdapter = dsAdapter;
        Config config = SnappiiApplication.getConfig();
        evenRowBackground = new ColorDrawable(config.getListBackgroundColor().toColor());
        oddRowBackground = new ColorDrawable(config.getListAltBackgroundColor().toColor());
        checkedList = new SparseBooleanArray();
        formValues = new HashMap<Integer, SFormValue>();
        dsAdapter.setListener(this);
        formulasManagerPrototype = new ControlValueFormulasManager(advancedListView.getAdvancedControl().getCellControls(), new SFormValue(""));
        defaultValueFormulasManagerPrototype = new DefaultValueFormulasManager(advancedListView.getAdvancedControl().getCellControls(), new SFormValue(""));
    }

    public DataSourceAdapter getDsAdapter() {
        return dsAdapter;
    }

    @Override
    public int getCount() {
        // One row while in the error state, so getView can show the error message.
        return isDataSourceError() ? 1 : getDsAdapter().getCurrentCount();
    }

    @Override
    public DatasourceItem getItem(int location) {
        return getDsAdapter().getItem(location);
    }

    /**
     * Removes the item from the datasource; the super call lets ArrayAdapter notify observers.
     */
    @Override
    public void remove(DatasourceItem item) {
        getDsAdapter().remove(item);
        super.remove(item);
    }

    @Override
    public void clear() {
        getDsAdapter().clear();
        super.clear();
    }

    /**
     * Two view types by row parity, because the stripe background is set only in createView; for
     * example, position 3 has type 1, so only odd rows are recycled for it.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position % 2;
    }

    /**
     * The form value must be stored before createView runs, since createView and the later steps
     * read it from formValues.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (isDataSourceError()) return getErrorView(parent);

        DatasourceItem item = getItem(position);
        SFormValue formValue = new SFormValue(String.valueOf(position));
        formValue.setDatasourceItem(item);
        formValues.put(position, formValue);
        // Views without the marker, such as the error row, are not reused and a new row is built.
        if (convertView == null || !dummy.equals(convertView.getTag(DUMMY_KEY))) {
            convertView = createView(position);
        }
        // A new click listener is set on every bind, so a recycled row reports its current
        // position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(CellViewAdapter.this, position);
                }
            }
        });
        setValues(convertView, position);
        convertView.requestLayout();
        setEditOverlay(convertView, position);
        performCalculations(convertView, position);
        return convertView;
    }

    /**
     * Fills each control view from the item through the view factory, records the value in the
     * row's form value, and attaches the button and value listeners. Refreshable views are
     * refreshed only after every value is set, so filters built from the form value see the full
     * row.
     */
    protected void setValues(View convertView, int position) {
        SFormValue formValue = formValues.get(position);
        final DatasourceItem item = formValue.getDatasourceItem();
        ViewHolder viewHolder = (ViewHolder) convertView.getTag(VIEW_HOLDER_KEY);
        AdvancedControl advancedControl = advancedListView.getAdvancedControl();
        List<SnappiiButton> cellControls = advancedControl.getCellControls();
        // One listener per bind, shared by all buttons of the row, holding the item being bound.
        CellViewSButtonListener cellViewSButtonListener = new CellViewSButtonListener(item, cellControls);
        for (SnappiiButton control : cellControls) {
            SView view = viewHolder.views.get(control.getControlId());
            if (view != null) {
                SValue value = viewFactory.createControlValue(control, item);
                // A null value is only logged, and the view is not updated by this bind.
                if (value == null) {
                    Log.e(TAG, "Datasource value for " + control.getControlId() + " is null");
                } else {
                    view.setValue(value);
                    formValue.addControlValue(value);
                }

                if (view instanceof SCustomButtonView) {
                    ((SCustomButtonView) view).setListener(cellViewSButtonListener);
                }
                if (view instanceof SAddToFavoritesButtonView) {
                    ((SAddToFavoritesButtonView) view).setDatasourceItem(item);
                }
                ((View) view).setTag(ITEM_POSITION_KEY, position);
                view.setSViewListener(new CellViewSViewListener((ViewGroup) convertView));
            }
        }

        for (SView sView : viewHolder.views.values()) {
            if (sView instanceof Refreshable) {
                refreshRefreshableView(sView.getControlId(), (Refreshable) sView, viewHolder, position);
            }
        }

    }

    /**
     * Shows the checkbox, edit and delete buttons allowed by the EditPermission for this item, or
     * hides the whole overlay when the adapter is not in edit mode.
     */
    protected void setEditOverlay(View convertView, final int position) {
        RelativeLayout overlay = (RelativeLayout) convertView.findViewById(R.id.overlay);
        if (editPermission != null) {
            final DatasourceItem item = getItem(position);
            final CheckBox checkbox = (CheckBox) overlay.findViewById(R.id.checkbox);
            doCheckBoxPosition(overlay);
            // The row's check is shown before the listener is set, so binding reports no check.
            checkbox.setOnCheckedChangeListener(null);
            checkbox.setChecked(checkedList.get(position, false));
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    CellViewAdapter.this.checkItem(isChecked, position);
                }
            });

            boolean isShowSelect = editPermission.isAllowItemSelect(item);
            // Each item decides on its own whether it can be selected, edited or deleted.
            checkbox.setVisibility(isShowSelect? View.VISIBLE: View.GONE);
            if (checkbox.getVisibility() == View.VISIBLE) {
                // With a visible checkbox the whole overlay acts as a tap target: performClick
                // toggles the box, whose listener then calls checkItem.
                overlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkbox.performClick();
                    }
                });
            } else {
                // Cleared explicitly because a recycled overlay may still hold the listener from
                // an earlier row.
                overlay.setOnClickListener(null);
                overlay.setClickable(false);
            }

            SCustomButtonView editButton = (SCustomButtonView) overlay.findViewById(R.id.edit_button);
            final CellViewAdapter adapter = this;
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemEdit(adapter, position);
                    }
                }
            });
            boolean isShowEdit = editPermission.isAllowItemEdit(item);
            editButton.setVisibility(isShowEdit? View.VISIBLE: View.GONE);

            SCustomButtonView deleteButton = (SCustomButtonView) overlay.findViewById(R.id.delete_button);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemDelete(adapter, position);
                    }
                }
            });
            boolean isShowDelete = editPermission.isAllowItemDelete(item);
            deleteButton.setVisibility(isShowDelete? View.VISIBLE: View.GONE);
            
            
            overlay.setVisibility(View.VISIBLE);
        } else {
            overlay.setVisibility(View.GONE);
        }
    }

    /**
     * Records a check, and also keeps the hash set in step for reloads. A TableSelectionControl
     * whose input mode isn't MULTIPLE allows one check: if row 2 is checked and row 5 is then
     * checked, checkedList becomes {5:true} and the hash set holds only row 5's hash. Any other
     * control collects checks freely. notifyDataSetChanged re-binds the visible rows so cleared
     * checkboxes update.
     */
    public void checkItem(boolean isChecked, int position) {
        DatasourceItem item = getItem(position);
        AdvancedControl control = advancedListView.getAdvancedControl();
        if (control instanceof TableSelectionControl && !TableSelectionControl.InputMode.MULTIPLE.equals(((TableSelectionControl) control).getInputMode())) {
            if (isChecked) {
                clearCheckedList();
                checkedList.put(position, isChecked);
                hashCodesToBeChecked.clear();
                hashCodesToBeChecked.add(item.hashCode());
            } else {
                checkedList.put(position, isChecked);
                hashCodesToBeChecked.remove(item.hashCode());
            }
        } else {
            this.checkedList.put(position, isChecked);
            if (isChecked) {
                hashCodesToBeChecked.add(item.hashCode());
            } else {
                hashCodesToBeChecked.remove(item.hashCode());
            }
        }
        if (listener != null) {
            listener.onItemCheck(CellViewAdapter.this, position, isChecked);
        }


        notifyDataSetChanged();
    }

    /**
     * Looks at positions 0 to getCount()-1, with missing keys counting as unchecked; it returns
     * true when there are no rows.
     */
    public boolean isAllItemsChecked() {
        boolean isAllChecked = true;
        for (int i = 0; i < getCount(); i++) {
            if (!this.checkedList.get(i)) {
                isAllChecked = false;
                break;
            }
        }
        return isAllChecked;
    }

    /**
     * Only position checks are cleared; the hash set is kept, so the next rebuildCheckedList after
     * a load restores those checks.
     */
    public void clearCheckedList() {
        this.checkedList.clear();
    }

    /**
     * Builds a row: a LinearLayout wrapper holding an ExpandableAbsoluteLayout with the controls
     * placed by LayoutBuilder and the edit overlay on top. The ViewHolder and marker are stored as
     * tags on the wrapper.
     */
    protected View createView(int position) {
        AdvancedControl advancedControl = advancedListView.getAdvancedControl();
        List<SnappiiButton> cellControls = advancedControl.getCellControls();
        SFormValue formValue = formValues.get(position);
        DatasourceItem item = formValue.getDatasourceItem();

        LinearLayout linearLayout = new LinearLayout(getContext());

        // Only AdvancedListControl rows get the even or odd stripe.
        if (advancedControl instanceof AdvancedListControl) {
            if (position % 2 == 0) {
                linearLayout.setBackgroundDrawable(evenRowBackground);
            } else {
                linearLayout.setBackgroundDrawable(oddRowBackground);
            }
        }

        ExpandableAbsoluteLayout cellLayout = new ExpandableAbsoluteLayout(getContext());
        // The cell layout takes focus before its child controls do.
        cellLayout.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        final ViewHolder viewHolder = new ViewHolder();
        LayoutBuilder.buildLayout(cellControls, cellLayout, item, true, viewFactory, new LayoutBuilder.LayoutBuilderListener() {

            @Override
            public void onBuildStarted() {

            }

            @Override
            public boolean onPreCreated(SnappiiButton control) {
                return FormPageAdapter.checkButtonOnAllowed(control);
            }

            @Override
            public void onViewCreated(SnappiiButton control, SView view) {
                // Registers each built view by control id; setValues and the formula listeners
                // look controls up in this map.
                viewHolder.views.put(control.getControlId(), view);
                ((View) view).setTag(ITEM_POSITION_KEY, position);

                if (invalidateListener != null && view instanceof FormView) {
                    ((FormView) view).setInvalidateListener(invalidateListener);
                }
            }

            @Override
            public void onBuildFinished() {

            }
        });
        // Each row gets its own copies of the formula managers, left disabled until
        // performCalculations gives them this row's form value.
        ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(formulasManagerPrototype);
        formulasManager.setEnabled(false);
        DefaultValueFormulasManager defaultValueFormulasManager = new DefaultValueFormulasManager(defaultValueFormulasManagerPrototype);
        defaultValueFormulasManager.setEnabled(false);
        viewHolder.formulasManager = formulasManager;
        viewHolder.defaultValueFormulasManager = defaultValueFormulasManager;
        int width = advancedControl.getCellViewWidth();
        int height = advancedControl.getCellViewHeight();


        // A width of zero or less fills the parent, and a height of zero or less falls back to
        // DEFAULT_CELL_HEIGHT.
        if (width <= 0) {
            width = ViewGroup.LayoutParams.FILL_PARENT;
        }

        if (height <= 0) {
            height = DEFAULT_CELL_HEIGHT;
        }

        LayoutInflater inflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The overlay is inflated against the cell for its layout params but not attached, then
        // added after the controls and sized to fill the cell.
        RelativeLayout overlay = (RelativeLayout) inflator.inflate(R.layout.edit_list_overlay, cellLayout, false);
        cellLayout.addView(overlay, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        linearLayout.addView(cellLayout, layoutParams);

        linearLayout.setTag(DUMMY_KEY, dummy);
        linearLayout.setTag(VIEW_HOLDER_KEY, viewHolder);

        return linearLayout;
    }

    /**
     * Error row: localized message in the list text color, with a pixel size of initTextSize times
     * scaleY, for example 16 × 1.5 = 24 px.
     */
    private View getErrorView(ViewGroup parent) {
        Config config = SnappiiApplication.getConfig();
        View view = LayoutInflater.from(getContext()).inflate(R.layout.list_error_item, parent, false);
        TextView textView = (TextView) view.findViewById(R.id.list_error_item_text);

        textView.setText(Utils.getLocalString("unableRetrieveDataMessage", "Unable to retrieve data"));
        textView.setTextColor(config.getListTextColor().toColor());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (config.getInitTextSize() * config.getScaleY()));

        return view;
    }

    /**
     * Gives the row's formula managers this position's form value and registers listeners that
     * write recalculated values, enable state, visibility and upload fields back into the row's
     * views. Default values are computed first, then control formulas. The listeners capture this
     * call's position and holder, so results go to the current binding.
     */
    private void performCalculations(View convertView, final int position) {
        SFormValue formValue = formValues.get(position);
        final View finalConvertView = convertView;
        final ViewHolder viewHolder = (ViewHolder) finalConvertView.getTag(VIEW_HOLDER_KEY);
        final ControlValueFormulasManager formulasManager = viewHolder.formulasManager;
        final DefaultValueFormulasManager defaultValueFormulasManager = viewHolder.defaultValueFormulasManager;
        formulasManager.setFormValue(formValue);
        formulasManager.setEnabled(true);
        formulasManager.setValueRecalculatedListener(new ControlValueFormulasManager.OnValueRecalculatedListener() {
            @Override
            public void valueRecalculated(String controlId, String value) {
                SView view = viewHolder.views.get(controlId);
                // Refreshable controls are refreshed with their filter instead of receiving a text
                // value.
                if (view instanceof Refreshable) {

                    refreshRefreshableView(controlId, (Refreshable) view, viewHolder, position);

                } else {
                    SValue val = formValues.get(position).getValueByControlId(controlId);
                    if (val == null) {
                        val = new SValue(controlId);
                    }
                    // The recalculated text is stored and marked non-empty, then passed back to
                    // onValueUpdated so formulas that depend on this control are recalculated too.
                    val.setTextValue(value);
                    val.setEmpty(false);
                    if (view != null) {
                        view.setValue(val);
                    }
                    formValues.get(position).addControlValue(val);
                    formulasManager.onValueUpdated(val);
                }
            }
        });
        formulasManager.setEnableRecalculatedListener(new ControlValueFormulasManager.OnEnableRecalculatedListener() {
            @Override
            public void enableRecalculated(String controlId, boolean value) {
                ViewHolder viewHolder = (ViewHolder) finalConvertView.getTag(VIEW_HOLDER_KEY);
                SView view = viewHolder.views.get(controlId);
                if(view != null) {
                    ((View)view).setEnabled(value);
                }
            }
        });
        formulasManager.setShowRecalculatedListener(new ControlValueFormulasManager.OnShowRecalculatedListener() {
            @Override
            public void showRecalculated(String controlId, boolean isVisible) {
                ViewHolder viewHolder = (ViewHolder) finalConvertView.getTag(VIEW_HOLDER_KEY);
                SView view = viewHolder.views.get(controlId);
                if(view != null) {
                    ((View)view).setVisibility(isVisible? View.VISIBLE: View.INVISIBLE);
                }
            }
        });
        formulasManager.setItemListValueRecalculatedListener(new ControlValueFormulasManager.OnItemListValueRecalculatedListener() {
            @Override
            public void itemListValueRecalculated(String controlId, String elementId, String value) {
                ViewHolder viewHolder = (ViewHolder) finalConvertView.getTag(VIEW_HOLDER_KEY);
                SView view = viewHolder.views.get(controlId);
                if (view instanceof SDataUploadInputView) {
                    SDataUploadInputView dataUploadInputView = (SDataUploadInputView) view;
                    // The formula element id is mapped to the upload field id through the
                    // FileUploadInput from the config.
                    FileUploadInput fileUploadInput = (FileUploadInput) SnappiiApplication.getConfig().getControlById(controlId);
                    String fieldId = fileUploadInput.getFieldIdByFormulaField(elementId);
                    dataUploadInputView.getValue().setFormulasFields(fieldId, value);
                }
            }
        });
        defaultValueFormulasManager.setFormValue(formValue);
        defaultValueFormulasManager.setEnabled(true);
        defaultValueFormulasManager.setDefaultValueRecalculatedListener(new ControlValueFormulasManager.OnDefaultValueRecalculatedListener() {

            @Override
            public void defaultValueRecalculated(String controlId, String value) {
                // A fresh SValue carrying only the control id and text is stored for the default
                // value, and the control formulas are notified of it.
                SValue val = new SValue(controlId);
                val.setTextValue(value);
                SView view = viewHolder.views.get(controlId);
                if (view != null) {
                    view.setValue(val);
                }
                formValues.get(position).addControlValue(val);
                formulasManager.onValueUpdated(val);
                if (view instanceof Refreshable) {
                    ((Refreshable) view).refresh();
                }
            }
        });
        defaultValueFormulasManager.recalculateAll();
        // recalculateAll runs while the manager reports disabled, and the flag read just before is
        // put back afterwards.
        boolean isEnabled = formulasManager.isEnabled();
        formulasManager.setEnabled(false);
        formulasManager.recalculateAll();
        formulasManager.setEnabled(isEnabled);
    }

    /**
     * For a ServerFilteredControl, the row's form value is given to its formula manager so its
     * values can be put into the control's filter before the view refreshes. All three steps run
     * while holding the control object's lock, so two callers locking the same control cannot
     * interleave them.
     */
    public void refreshRefreshableView(String controlId, Refreshable view, ViewHolder viewHolder, final int position) {
        SnappiiButton control = SnappiiApplication.getConfig().getControlById(controlId);
        if (control instanceof ServerFilteredControl) {
            synchronized (control) {
                viewHolder.formulasManager.setFormValue(formValues.get(position));
                viewHolder.formulasManager.assignReplaceValuesToFilter((ServerFilteredControl) control);
                view.refresh();
            }
        } else {
            view.refresh();
        }
    }

    @Override
    public void onDataLoaded(DataSourceAdapter adapter) {
        DataSourceAdapter dsAdapter = getDsAdapter();
        rebuildCheckedList(dsAdapter);
        advancedListView.post(new Runnable() {
            public void run() {
                notifyDataSetInvalidated();
                if (advancedListView.isRefreshPosition()) {
                    advancedListView.scrollToPosition(0, 0);
                    advancedListView.setRefreshPosition(false);
                } else if (savedPosition != 0) {
                    advancedListView.scrollToPosition(savedPosition, 0);
                }
                if (listener != null) {
                    listener.onDataLoaded(CellViewAdapter.this);
                }
            }
        });
    }

    /**
     * Rebuilds position checks from the hash set: if item 7's hash code is in the set, checkedList
     * becomes {7:true}. Items with equal hash codes are all checked, and with a null adapter the
     * current checks are kept.
     */
    private void rebuildCheckedList(DataSourceAdapter dsAdapter) {
        if (dsAdapter != null) {
            checkedList.clear();
            for (int i = 0; i < dsAdapter.getCurrentCount(); i++) {
                int hashCode = dsAdapter.getItem(i).hashCode();
                if (hashCodesToBeChecked.contains(hashCode)) {
                    checkedList.put(i, true);
                }
            }
        }
    }

    @Override
    public void onDataLoadingError(Exception e) {
        // Turns getCount into 1, so the next layout shows the error row.
        isDataSourceError = true;
        notifyDataSetChanged();
        if (listener != null) {
            listener.onDataLoadingError(this, e);
        }
    }

    @Override
    public void onCacheReset(DataSourceAdapter adapter) {
    }

    @Override
    public void onDataLoadingStarted(DataSourceAdapter adapter) {
        // A new load clears the error state and records where the list is scrolled for
        // onDataLoaded.
        isDataSourceError = false;
        savedPosition = advancedListView.getFirstVisiblePosition();
        if (listener != null) {
            listener.onDataLoadingStarted(this);
        }
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Leaving edit mode clears position checks but keeps the hash set.
     */
    public void setEditPermission(EditPermission editPermission) {
        this.editPermission = editPermission;
        if (editPermission == null) {
            checkedList.clear();
        }
    }

    public SparseBooleanArray getCheckedList() {
        // Returns a copy, so callers cannot change the adapter's checks through it.
        return this.checkedList.clone();
    }

    /**
     * Stores the given array itself; null clears the current checks, and in both cases the hash
     * set is not changed.
     */
    public void setCheckedList(SparseBooleanArray checkedList) {
        if (checkedList != null) {
            this.checkedList = checkedList;
        } else {
            this.checkedList.clear();
        }
    }

    public void doSearch(SelectDataQuery query) {
        getDsAdapter().doQuery(query, false);
    }

    public void refresh() {
        getDsAdapter().doQuery(true);
    }

    /**
     * Collects items for keys whose value is true, in ascending position order, because
     * SparseBooleanArray keeps its keys sorted.
     */
    public List<DatasourceItem> getCheckedItems() {
        List<DatasourceItem> result = new ArrayList<DatasourceItem>();
        for (int i = 0; i < checkedList.size(); i++) {
            if (checkedList.valueAt(i)) {
                DatasourceItem item = getItem(checkedList.keyAt(i));
                result.add(item);
            }
        }
        return result;
    }

    public boolean isDataSourceError() {
        return isDataSourceError;
    }

    public boolean isInEditMode() {
        return this.editPermission != null;
    }

    public interface DownloadCompleteListener {
        void onDownLoadCompleted(String filePath);
    }

    /**
     * Runs the row's button action: it finds the row's form value through the clicked view's
     * position tag, attaches the item, and lets SButtonActionFactory pick an Executor for the
     * view. If reading the tag fails, the error is logged and the action still runs with a null
     * form value.
     */
    private class CellViewSButtonListener implements SButtonListener {
        private DatasourceItem dsItem;
        private List<SnappiiButton> buttons;

        private CellViewSButtonListener(DatasourceItem dsItem, List<SnappiiButton> buttons) {
            this.dsItem = dsItem;
            this.buttons = buttons;
        }

        @Override
        public boolean onSButtonClick(SView view) {
            SFormValue formValue = null;
            try {
                int position = Integer.parseInt(((View) view).getTag(ITEM_POSITION_KEY).toString());
                formValue = formValues.get(position);
                formValue.setDatasourceItem(dsItem);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }

            SButtonActionFactory buttonListenerFactory = new SButtonActionFactory()
                    .setRequestor(getDsAdapter().getRequestor())
                    .setButtons(buttons)
                    .setFormValue(formValue)
                    .setParentView(advancedListView);
            Executor executor = buttonListenerFactory.getListener(view);
            executor.execute();

            return true;
        }
    }

    /**
     * Decides per item which overlay actions a row offers; the adapter is in edit mode while one
     * is set.
     */
    public abstract static class EditPermission {
        private final WeakReference<SBaseListView> viewRef;
        private final String userId;


        public EditPermission(SBaseListView v) {
            // Held weakly, so the permission object does not keep the list view alive; getView
            // returns null once the view has been collected.
            this.viewRef = new WeakReference<SBaseListView>(v);
            // The current user's id is read once, at construction.
            userId = String.valueOf(SnappiiApplication.getInstance().getUserInfo().getId());
        }

        public abstract boolean isAllowItemEdit(DatasourceItem item);

        public abstract boolean isAllowItemDelete(DatasourceItem item);

        public abstract boolean isAllowItemSelect(DatasourceItem item);

        public SBaseListView getView() {
            return viewRef.get();
        }

        public String getUserId() {
            return userId;
        }

    }

    /**
     * Puts the checkbox on the left only for a TableSelectionControl that isn't set to a right
     * checkbox; every other case uses the right side. It is applied on each bind.
     */
    private void doCheckBoxPosition(View overlay) {
        AdvancedControl advancedControl = advancedListView.getAdvancedControl();
        ViewGroup checkboxContainer = (ViewGroup) overlay.findViewById(R.id.checkbox_container);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) checkboxContainer.getLayoutParams();
        if (advancedControl instanceof TableSelectionControl) {
            TableSelectionControl tableSelectionControl = (TableSelectionControl) advancedControl;
            if (!tableSelectionControl.isRightCheckBox()) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        checkboxContainer.setLayoutParams(layoutParams);
    }

    /**
     * Receives loading events and row actions, each with this adapter and, for row actions, the
     * adapter position.
     */
    public interface Listener {
        void onDataLoadingStarted(CellViewAdapter adapter);

        void onDataLoaded(CellViewAdapter adapter);

        void onDataLoadingError(CellViewAdapter adapter, Exception e);

        void onItemCheck(CellViewAdapter adapter, int position, boolean isChecked);

        void onItemDelete(CellViewAdapter adapter, int position);

        void onItemEdit(CellViewAdapter adapter, int position);
        
        void onItemClick(CellViewAdapter adapter, int position);
    }

    /**
     * Hash codes of checked items in ascending position order, suitable for
     * checkItemsWithHashCodes after a reload.
     */
    public List<Integer> getCheckedItemsHashCode() {
        List<Integer> result = new LinkedList<Integer>();
        for (int i = 0; i < checkedList.size(); i++) {
            int key = checkedList.keyAt(i);
            if (checkedList.get(key)) {
                result.add(getItem(key).hashCode());
            }
        }
        return result;
    }

    /**
     * Replaces the saved selection, maps it onto current positions and re-binds the rows.
     */
    public void checkItemsWithHashCodes(Collection<Integer> hashCodes) {
        this.hashCodesToBeChecked.clear();
        this.hashCodesToBeChecked.addAll(hashCodes);
        rebuildCheckedList(getDsAdapter());
        notifyDataSetChanged();
    }

    public void resetSelection() {
        clearCheckedList();
    }

    /**
     * Paging is delegated to the datasource adapter.
     */
    public boolean hasMore() {
        return getDsAdapter().hasMore();
    }

    public void loadMore() {
        getDsAdapter().loadMore();
    }

    /**
     * Keeps form values and formulas up to date when a control in a row changes; the row is held
     * weakly and events are ignored once it has been collected.
     */
    private class CellViewSViewListener implements SViewListener {
        private WeakReference<ViewGroup> cellView;

        public CellViewSViewListener(ViewGroup cellLayout) {
            this.cellView = new WeakReference<ViewGroup>(cellLayout);
        }

        /**
         * Maps an adapter position to a visible child: with first visible 10 and 6 children,
         * positions 10 to 15 are shown, so position 12 is child 2 and position 16 gives null.
         */
        public View getCellViewByPosition(int pos) {
            int firstListItemPosition = advancedListView.getFirstVisiblePosition();
            int lastListItemPosition = firstListItemPosition + advancedListView.getChildCount() - 1;
            View view = null;
            if (pos < firstListItemPosition || pos > lastListItemPosition) {
            } else {
                final int childIndex = pos - firstListItemPosition;
                view = advancedListView.getSubviewChildAt(childIndex);
            }
            return view;
        }

        @Override
        public void onValueChanged(SView view) {
            if (cellView.get() != null) {
                // Position comes from the control's tag and the holder from the row's tag; the new
                // value is stored in that position's form value, and then the row's formula
                // manager recalculates the formulas that depend on it.
                int position = Integer.parseInt(((View) view).getTag(ITEM_POSITION_KEY).toString());
                ViewHolder viewHolder = (ViewHolder) cellView.get().getTag(VIEW_HOLDER_KEY);
                if (viewHolder != null) {
                    SFormValue cellViewFormValue = formValues.get(position);
                    cellViewFormValue.addControlValue(view.getValue());
                    viewHolder.formulasManager.onValueUpdated(view.getValue());
                }
            }
        }

        @Override
        public boolean wantReceive() {
            return true;
        }
    }

    /**
     * Only FormView controls created after this call receive the listener, since it is passed in
     * createView.
     */
    public void setInvalidateListener(InvalidateListener invalidateListener) {
        this.invalidateListener = invalidateListener;
    }

    /**
     * Per-row state kept as a tag: the controls by id and the two formula managers copied for that
     * row.
     */
    protected static class ViewHolder {
        public ControlValueFormulasManager formulasManager;
        public DefaultValueFormulasManager defaultValueFormulasManager;
        public Map<String, SView> views = new HashMap<String, SView>();
    }
}
