/*
 * Backs a list of table-input rows, where each row is an SFormValue from the table view's
 * STableInputValue, and builds one reusable row view per item through a view holder kept in a view
 * tag. When the table control defines cell controls, a row is laid out from those controls and
 * their values are derived from the row's form value through formula managers. Otherwise the row
 * shows a single text and the first uploaded photo. Every bind installs fresh delete and edit
 * callbacks: delete removes the row from the table view's value, and edit opens the table edit
 * form on a copy of the row.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.DrawableManager;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.DSCalculatedFieldView;
import com.solrafen.snappii.ui.view.DefaultValueFormulasManager;
import com.solrafen.snappii.ui.view.ExpandableAbsoluteLayout;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.LayoutBuilder;
import com.solrafen.snappii.ui.view.SFormValue;
import com.solrafen.snappii.ui.view.SImageValue;
import com.solrafen.snappii.ui.view.SImageView;
import com.solrafen.snappii.ui.view.SLocationValue;
import com.solrafen.snappii.ui.view.STableInputValue;
import com.solrafen.snappii.ui.view.STableInputView;
import com.solrafen.snappii.ui.view.SValue;
import com.solrafen.snappii.ui.view.SVideoValue;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.ui.view.TableInputItemView;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class STableInputItemsAdapter extends ArrayAdapter<SFormValue> {

    /**
     * Log tag; getName gives the fully qualified class name.
     */
    private static final String TAG = STableInputItemsAdapter.class.getName();

    /**
     * Key for View.setTag(int, Object), which rejects keys whose top byte is below 2; -2 has a top
     * byte of 0xFF, so it passes that check.
     */
    private static final int VIEW_HOLDER_TAG = -2;

    /**
     * The same row list handed to the ArrayAdapter constructor, so the adapter's count and this
     * lookup read one list.
     */
    private final List<SFormValue> values;
    /**
     * Pixel text size, computed as the configured initial text size times the horizontal scale.
     */
    private final int fontSize;
    private final Context context;
    /**
     * Starts as the DUMMY listener, so onEdit can call it without a null check until a real
     * listener is set.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    private final SViewFactory viewFactory;
    private boolean viewsAreEnabled = true;
    private STableInputView tableInputView;
    private TableInput tableInputControl;


    public STableInputItemsAdapter(Context context, STableInputView tableInputView, SViewListener sViewListener) {
        // The rows list is read from the table view's value here, so later removals must go
        // through that same value object for the adapter to see them.
        super(context, R.layout.table_input_item_layout, tableInputView.getValue().getRows());
        Log.d(TAG, "Create table input adapter");
        Config config = SnappiiApplication.getConfig();
        // The table's configuration control; it supplies the cell height, frame, cell controls and
        // detail controls for every row.
        tableInputControl = (TableInput) config.getControlById(tableInputView.getControlId());
        this.context = context;
        this.sViewListener = sViewListener;
        this.tableInputView = tableInputView;
        this.values = tableInputView.getValue().getRows();
        fontSize = (int) (config.getInitTextSize() * config.getScaleX());
        // One factory is shared by every CustomItemView this adapter creates.
        viewFactory = new SViewFactory(getContext(), NewSnappiiRequestor.getSharedInstance());
    }

    @Override
    public int getViewTypeCount() {
        // Two view types, so even and odd positions recycle through separate pools.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Alternates 0 and 1, for example position 5 gives type 1, matching the even and odd
        // backgrounds that CustomItemView picks in bind.
        return position % 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null entry in the rows list is allowed and is drawn as an empty placeholder.
        SFormValue element = values.get(position);

        if (element == null) {
            // This placeholder gets no holder tag, so the check below inflates a new item view
            // rather than binding onto it.
            rowView = inflater.inflate(R.layout.empty_layout, parent, false);
        } else {
            ItemViewHolder itemViewHolder;
            // The empty layout of a null row has no holder, so it is not reused.
            if (convertView != null && convertView.getTag(VIEW_HOLDER_TAG) != null) {
                Log.d(TAG, "Get existing viewholder for position: " + position);
                itemViewHolder = (ItemViewHolder) convertView.getTag(VIEW_HOLDER_TAG);
            } else {
                Log.d(TAG, "Create viewholder for position: " + position);
                final TableInputItemView view = (TableInputItemView) inflater.inflate(R.layout.table_input_item_layout, parent, false);
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                // A configured cell height is scaled by the vertical screen scale, for example 50
                // at scale 1.5 gives 75 px. Without one, the control's frame height is used
                // unscaled.
                Integer cellHeight = tableInputControl.getCellHeight();
                if(cellHeight != null){
                    layoutParams.height = (int) (cellHeight * SnappiiApplication.getConfig().getScaleY());
                }else {
                    layoutParams.height = (int) (tableInputControl.getFrame().getHeight());
                }
                view.setLayoutParams(layoutParams);
                final List<SnappiiButton> cellControls = tableInputControl.getCellControls();
                // The holder type is fixed when the view is inflated. A recycled view keeps its
                // holder, so this choice relies on the table control staying the same for the
                // adapter's lifetime.
                if (cellControls != null) {
                    itemViewHolder = new CustomItemView(view, viewFactory, tableInputControl, cellControls);
                } else {
                    itemViewHolder = new SimpleItemView(view, tableInputControl.getControls());
                }
            }
            // Reads the same element as above; binding also repaints a recycled holder with this
            // position's data.
            SFormValue value = values.get(position);
            itemViewHolder.bind(value, position);
            // A new listener replaces the one from the previous bind, so a recycled holder never
            // reports to an old row.
            itemViewHolder.setOnDeleteListener(new ItemViewHolder.OnDeleteListener() {
                @Override
                public void onDelete(int position) {
                    STableInputValue value = tableInputView.getValue();
                    // Deletes by the position the holder reports at click time, which is the
                    // position from its latest bind, then writes the value back so the table view
                    // refreshes.
                    value.remove(position);
                    tableInputView.setValue(value);

                    // The user-input listener is optional; it is notified only after the row is
                    // already gone.
                    if (tableInputView.getUserInputListener() != null) {
                        tableInputView.getUserInputListener().onUserInput();
                    }
                }
            });
            // The row is cloned when it is bound, not when Edit is clicked. The edit form
            // therefore works on a snapshot, and the list row is untouched until a result comes
            // back.
            final SFormValue copyValue = value.clone(value.getControlId());
            itemViewHolder.setOnEditListener(new ItemViewHolder.OnEditListener() {
                @Override
                public void onEdit(final int position) {
                    // Notifies the view listener before navigation, and only when it reports that
                    // it wants events.
                    if (sViewListener.wantReceive()) {
                        sViewListener.onValueChanged(tableInputView);
                    }
                    Bundle arguments = new Bundle();
                    // table_id and parentControlId both carry the table's control id. The position
                    // lets the returned result be matched back to this row.
                    arguments.putString("table_id", tableInputView.getControlId());
                    arguments.putInt("position", position);
                    arguments.putString("parentControlId", tableInputView.getControlId());
                    SnappiiApplication.getFormManager().pushFormForResult(copyValue, FormManager.NavigationAction.ENTER_TABLE_EDIT_FORM, arguments);
                }
            });
            rowView = itemViewHolder.getItemView();
            // Stores the holder on the returned view so the next getView call can reuse it through
            // convertView.
            rowView.setTag(VIEW_HOLDER_TAG, itemViewHolder);
        }
        // Applied to every row, placeholder rows included, each time a view is produced.
        rowView.setEnabled(viewsAreEnabled);
        return rowView;
    }

    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    public boolean isViewsAreEnabled() {
        return viewsAreEnabled;
    }

    /**
     * This only affects rows produced later; rows already on screen keep their state until getView
     * runs again for them.
     */
    public void setViewsAreEnabled(boolean viewsAreEnabled) {
        this.viewsAreEnabled = viewsAreEnabled;
    }

    /**
     * Row holder used when the table has no cell controls; it shows the row's text form plus an
     * optional photo.
     */
    public static class SimpleItemView extends ItemViewHolder {
        private ImageView imgItemPhoto;
        private EditText txtText;
        private List<SnappiiButton> controls;


        public SimpleItemView(TableInputItemView itemView, List<SnappiiButton> controls) {
            super(itemView);
            this.controls = controls;
            init();
        }

        private void init() {
            imgItemPhoto = (ImageView) itemView.findViewById(R.id.img_item_photo);
            txtText = itemView.getTxtText();
            // fontSize here is the static field inherited from ItemViewHolder.
            txtText.setTextColor(Color.BLACK);
            txtText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        }

        private void updateText() {
            // The row text is whatever SFormValue.toString returns for the bound value, recomputed
            // after each formula result.
            txtText.setText(formValue.toString());
        }

        @Override
        public void bind(SFormValue formValue, int position) {
            super.bind(formValue, position);
            List<String> photoUrls = new ArrayList<>();
            // Collects image paths only from values whose control is a FormInput and whose path is
            // not blank. Only the first of them is displayed.
            for (SValue sValue : formValue.getValues()) {
                if (sValue instanceof SImageValue) {
                    SImageValue sImageValue = (SImageValue) sValue;
                    String path = sImageValue.getPath();
                    SnappiiButton button = SnappiiApplication.getConfig().getControlById(sValue.getControlId());
                    if (StringUtils.isNotBlank(path) && button instanceof FormInput) {
                        photoUrls.add(path);
                    }
                }
            }
            if (photoUrls.isEmpty()) {
                // GONE rather than INVISIBLE, so a row without a photo gives its space to the
                // text.
                imgItemPhoto.setVisibility(View.GONE);
            } else {
                imgItemPhoto.setVisibility(View.VISIBLE);
                DisplayImageOptions options = DrawableManager.getDisplayOptions(false);
                String photoUrl = photoUrls.get(0);
                ImageLoader.getInstance().displayImage(photoUrl, imgItemPhoto, options);
            }
            // Evaluates the detail controls' formulas against this row. Each result is written
            // into formValue and then the text is refreshed.
            final ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(controls, formValue);
            formulasManager.setEnabled(true);
            formulasManager.setValueRecalculatedListener(new DetailControlsRecalculateListener(formValue, formulasManager) {
                @Override
                protected void update() {
                    SimpleItemView.this.updateText();
                }
            });
            // Runs every formula once at bind time; updateText afterwards covers the case where no
            // formula produced a result.
            formulasManager.recalculateAll();
            updateText();
        }

    }

     /**
      * Row holder used when the table defines cell controls: it builds one SView per cell control
      * once, then fills their values on every bind.
      */
     private static class CustomItemView extends ItemViewHolder {

        /**
         * Built once, when the class is initialised, from the configured list colours. bind hands
         * each row its own copy through getConstantState().newDrawable().
         */
        private static final ColorDrawable evenRowBackground = new ColorDrawable(SnappiiApplication.getConfig().getListBackgroundColor().toColor());
        private static final ColorDrawable oddRowBackground = new ColorDrawable(SnappiiApplication.getConfig().getListAltBackgroundColor().toColor());

        private SViewFactory viewFactory;
        private List<SnappiiButton> cellControls;
        /**
         * Maps a cell control id to its view. It is filled by the layout builder in init and read
         * in bind.
         */
        private Map<String, SView> cellViews = new HashMap<>();
        private ControlValueFormulasManager cellViewFormulasManager;
        private ControlValueFormulasManager detailViewFormulasManager;
        private TableInput tableControl;

        public CustomItemView(TableInputItemView itemView, SViewFactory viewFactory, TableInput tableControl, List<SnappiiButton> cellControls) {
            super(itemView);
            this.tableControl = tableControl;
            this.cellControls = cellControls;
            this.viewFactory = viewFactory;
            init();
        }

        /**
         * Returns a fresh value for a cell view so the cell never holds the same instance as the
         * row's form value.
         */
        private SValue createCellViewValue(SValue detailViewValue, SView view) {
            SValue resultValue;
            // convert value from detail view to cell view (e.g. video to image for cell views)
            if (detailViewValue instanceof SVideoValue && view instanceof SImageView) {
                // A video shown in an image cell becomes an image value whose path is the video
                // thumbnail. It is marked empty when the thumbnail path is blank.
                SImageValue imageValue = new SImageValue(detailViewValue.getControlId());
                resultValue = imageValue;
                imageValue.setPath(((SVideoValue) detailViewValue).getThumbnail());
                imageValue.setEnabled(detailViewValue.isEnabled());
                imageValue.setEmpty(StringUtils.isBlank(imageValue.getPath()));
            } else if (detailViewValue instanceof SLocationValue && view instanceof SImageView) {
                // The map image URL is written onto the detail value itself before cloning, so the
                // row's form value keeps the URL for later binds.
                if (StringUtils.isEmpty(((SLocationValue) detailViewValue).getPath())) {
                    ((SLocationValue) detailViewValue).setPath(LocationUtils.getMapImageUrl((SLocationValue) detailViewValue));
                }
                resultValue = detailViewValue.clone(detailViewValue.getControlId());
            } else {
                resultValue = detailViewValue.clone(detailViewValue.getControlId());
            }
            return resultValue;
        }

        private void init() {
            cellViews.clear();

            ExpandableAbsoluteLayout tableCellContainer = (ExpandableAbsoluteLayout) itemView.findViewById(R.id.table_cell_container);
            // onPreCreated returns true, so every cell control gets a view, and each created view
            // is recorded by its control id.
            LayoutBuilder.buildLayout(cellControls, tableCellContainer, null, true, viewFactory, new LayoutBuilder.LayoutBuilderListener() {
                @Override
                public void onBuildStarted() {
                }

                @Override
                public boolean onPreCreated(SnappiiButton control) {
                    return true;
                }

                @Override
                public void onViewCreated(SnappiiButton control, SView sView) {
                    cellViews.put(control.getControlId(), sView);
                }

                @Override
                public void onBuildFinished() {
                }
            });

            TextView txtText = itemView.getTxtText();
            // Cell views take the place of the default text, so the text view is hidden.
            txtText.setVisibility(View.GONE);
            itemView.requestLayout();
        }

        @Override
        public void bind(SFormValue formValue, int position) {
            super.bind(formValue, position);
            // Even positions use the list background and odd positions the alternate one. With the
            // two view types, a row always keeps its parity when recycled.
            if (position % 2 == 0) {
                ViewUtils.setBackgroundDrawable(itemView, evenRowBackground.getConstantState().newDrawable());
            } else {
                ViewUtils.setBackgroundDrawable(itemView, oddRowBackground.getConstantState().newDrawable());
            }

            // A recycled holder still has managers from its previous row. Disabling them and
            // dropping their listeners stops them writing into the old row.
            clearFormulasManager(detailViewFormulasManager);
            clearFormulasManager(cellViewFormulasManager);

            // Default-value formulas run first, through RecalculateListener, which only overwrites
            // values still flagged as default.
            final DefaultValueFormulasManager detailViewDefaultFormulasManager = new DefaultValueFormulasManager(tableControl.getControls(), formValue);
            detailViewDefaultFormulasManager.setEnabled(true);
            detailViewDefaultFormulasManager.setDefaultValueRecalculatedListener(new RecalculateListener(formValue));
            detailViewDefaultFormulasManager.recalculateAll();

            // Detail-control formulas run next, against the full table control list, so values
            // that cells depend on are current. update is empty because cell views are filled
            // afterwards.
            this.detailViewFormulasManager = new ControlValueFormulasManager(tableControl.getControls(), formValue);
            detailViewFormulasManager.setEnabled(true);
            detailViewFormulasManager.setValueRecalculatedListener(new DetailControlsRecalculateListener(formValue, detailViewFormulasManager) {
                @Override
                protected void update() {
                }
            });
            detailViewFormulasManager.recalculateAll();

            // The cell formulas write their results into formValue through RecalculateListener,
            // creating values for ids the row does not have yet.
            this.cellViewFormulasManager = new ControlValueFormulasManager(cellControls, formValue);
            RecalculateListener listener = new RecalculateListener(formValue);
            cellViewFormulasManager.setValueRecalculatedListener(listener);
            cellViewFormulasManager.recalculateAll();

            // This is the same formValue passed in, now updated by all three recalculation passes.
            SFormValue listenerFormValue = listener.getFormValue();
            for (SnappiiButton control : cellControls) {
                SView sView = cellViews.get(control.getControlId());
                if (sView != null) {
                    SValue detailViewValue;
                    // A cell linked to a table input column shows that column's value. An unlinked
                    // cell gets a value freshly created by the factory.
                    String tableInputId = control.getTableInputId();
                    SValue cellViewValue = null;
                    if (tableInputId != null) {
                        detailViewValue = listenerFormValue.getValueByControlId(tableInputId);
                    } else {
                        detailViewValue = viewFactory.createControlValue(control, null);
                    }
                    // A cell whose linked column has no value in this row keeps whatever value its
                    // view already held.
                    if (detailViewValue != null) {
                        cellViewValue = createCellViewValue(detailViewValue, sView);
                        sView.setValue(cellViewValue);
                    }
                }
            }
        }

        /**
         * The manager itself is not discarded; disabling it and removing its listeners is what
         * stops it reacting.
         */
        private void clearFormulasManager(ControlValueFormulasManager formulasManager) {
            if (formulasManager != null) {
                Log.d(TAG, "Destroy formulas manager");
                formulasManager.setEnabled(false);
                formulasManager.setValueRecalculatedListener(null);
                formulasManager.setDefaultValueRecalculatedListener(null);
            }
        }

    }

    /**
     * Applies recalculated detail-control results to a row, then calls update so the holder can
     * redraw. It also informs the manager, so dependent formulas recompute.
     */
    static private abstract class DetailControlsRecalculateListener implements ControlValueFormulasManager.OnValueRecalculatedListener {
        private SFormValue formValue;
        private ControlValueFormulasManager formulasManager;

        public DetailControlsRecalculateListener(SFormValue formValue, ControlValueFormulasManager formulasManager) {
            this.formValue = formValue;
            this.formulasManager = formulasManager;
        }

        protected abstract void update();

        @Override
        public void valueRecalculated(String controlId, String value) {
            // The row value is looked up before the branch; for DS fields it is what the refresh
            // task starts from.
            SValue sValue = formValue.getValueByControlId(controlId);
            SnappiiButton control = SnappiiApplication.getConfig().getControlById(controlId);
            // For server-filtered controls the result is not written as text. The new values are
            // assigned to the control's filter instead.
            if (control instanceof ServerFilteredControl) {
                formulasManager.assignReplaceValuesToFilter((ServerFilteredControl) control);
                // Only a DS calculated field starts a refresh. Its result is added to the row when
                // onFinish runs, followed by update and the manager notification.
                if (control instanceof DSCalculatedField) {
                    Log.d(TAG, "Update DS field: " + control.getControlId());
                    DSCalculatedFieldView.RefreshTask task = new DSCalculatedFieldView.RefreshTask(sValue, new DSCalculatedFieldView.RefreshTask.RefreshListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onFinish(SValue sValue) {
                            Log.d(TAG, "Finish update DS field: " + sValue.getControlId());
                            formValue.addControlValue(sValue);
                            update();
                            formulasManager.onValueUpdated(sValue);
                        }
                    });
                    task.refresh();
                }
            } else {
                // For other controls the result is stored as text, the holder redraws, and the
                // manager is told so formulas depending on this control run again.
                sValue.setTextValue(value);
                update();
                formulasManager.onValueUpdated(sValue);
            }

        }

    }

    /**
     * Writes formula results straight into a row's form value. It serves both computed values and
     * default values.
     */
    private static class RecalculateListener implements ControlValueFormulasManager.OnDefaultValueRecalculatedListener, ControlValueFormulasManager.OnValueRecalculatedListener {
        private SFormValue formValue;

        private RecalculateListener(SFormValue formValue) {
            this.formValue = formValue;
        }

        @Override
        public void valueRecalculated(String controlId, String value) {
            SValue sValue = formValue.getValueByControlId(controlId);
            if (sValue != null) {
                sValue.setTextValue(value);
            } else {
                // No value exists for this id yet, so a plain SValue is made; the addControlValue
                // call below puts it into the row.
                sValue = new SValue(controlId);
                sValue.setTextValue(value);
            }
            // The empty flag follows the text, so a null or empty result marks the value empty.
            sValue.setEmpty(StringUtils.isEmpty(value));
            formValue.addControlValue(sValue);
        }

        public SFormValue getFormValue() {
            return formValue;
        }

        @Override
        public void defaultValueRecalculated(String controlId, String value) {
            SValue updatedValue = formValue.getValueByControlId(controlId);
            // A default applies only while the value has never been flagged, or is still flagged
            // as default. A value flagged false has been changed away from its default and is left
            // alone.
            if (updatedValue.isDefault() == null || updatedValue.isDefault()) {
                updatedValue.setDefault(true);
                valueRecalculated(controlId, value);
            }
        }
    }

    /**
     * Base holder: it owns one inflated row view, records the latest bound row and position, and
     * sends delete and edit clicks to the listeners currently set.
     */
    public static abstract class ItemViewHolder {

        protected SFormValue formValue;
        protected int position;
        protected TableInputItemView itemView;
        private OnDeleteListener onDeleteListener;
        private OnEditListener onEditListener;
        private final ImageView deleteButton;
        private final ImageView editButton;
        /**
         * Shared by all holders and computed once when the class loads, with the same formula the
         * adapter uses for its own fontSize.
         */
        protected static final int fontSize;

        static {
            Config config = SnappiiApplication.getConfig();
            fontSize = (int) (config.getInitTextSize() * config.getScaleX());
        }

        public ItemViewHolder(TableInputItemView itemView) {
            this.itemView = itemView;
            deleteButton = itemView.getDeleteButton();
            // The click handlers read position when clicked, so after recycling they report the
            // most recently bound position.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onDeleteListener != null) {
                        onDeleteListener.onDelete(getPosition());
                    }
                }
            });
            editButton = itemView.getEditButton();
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onEditListener != null) {
                        onEditListener.onEdit(getPosition());
                    }
                }
            });
        }

        /**
         * Subclasses call this first so formValue and position are set before they read them.
         */
        public void bind(SFormValue formValue, int position) {
            this.formValue = formValue;
            this.position = position;
        }

        public SFormValue getFormValue() {
            return formValue;
        }

        public int getPosition() {
            return position;
        }

        public TableInputItemView getItemView() {
            return itemView;
        }

        public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
            this.onDeleteListener = onDeleteListener;
        }

        public void setOnEditListener(OnEditListener onEditListener) {
            this.onEditListener = onEditListener;
        }

        public interface OnDeleteListener {
            void onDelete(int position);
        }

        public interface OnEditListener {
            void onEdit(int position);
        }

    }

}
