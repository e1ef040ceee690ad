package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.ControlTheme;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceSelectResult;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.SelectDataQuery;
import com.solrafen.snappii.formulas.FormulasEngine;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.StylingUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows the value of a DSCalculatedField. refresh() computes it again: the aggregate of the rows
 * of the field's data source that pass its filter, with the filter values the formula manager
 * assigned. The listener hears of each new value.
 */
public class DSCalculatedFieldView extends TextView implements SView<SValue>, Refreshable {
    private static final String TAG = DSCalculatedFieldView.class.getSimpleName();

    private String controlId;
    private SnappiiFrame frame;
    private SValue value;
    private SViewListener sViewListener = SViewListener.DUMMY;

    public DSCalculatedFieldView(Context context) {
        super(context);
    }

    public static DSCalculatedFieldView createView(Context context, DSCalculatedField control) {
        DSCalculatedFieldView view = new DSCalculatedFieldView(context);
        view.setControlId(control.getControlId());
        view.setFrame(control.getFrame());
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTypeface(StylingUtils.getTypeFaceOneOf(control.getCustomFontName()),
                StylingUtils.getStyleByName(control.getCustomFontStyle()));
        if (control.getFontSize() > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, control.getFontSize());
        }
        // Without a colour theme of its own it is text of the form: the config's foreground colour.
        ControlTheme theme = control.getColorTheme();
        if (theme != null && theme.getTextColor() != null) {
            view.setTextColor(theme.getTextColor().toColor());
        } else {
            view.setTextColor(SnappiiApplication.getConfig().getForegroundColor().toColor());
        }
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

    @Override
    public SValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
        this.value = value;
        setText(value != null && !value.isEmpty() ? value.getTextValue() : "");
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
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
    }

    @Override
    public void refresh() {
        SValue current = value != null ? value : new SValue(controlId);
        current.setControlId(controlId);
        new RefreshTask(current, new RefreshTask.RefreshListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish(SValue result) {
                setValue(result);
            }
        }).refresh();
    }

    /**
     * Computes the value of the DSCalculatedField whose id the given value carries, sets it into
     * that value and hands it to the listener. A filter whose variables are not all filled, a
     * failed query or no matching row give an empty value.
     */
    public static class RefreshTask {

        public interface RefreshListener {
            void onStart();

            void onFinish(SValue value);
        }

        private final SValue value;
        private final RefreshListener listener;

        public RefreshTask(SValue value, RefreshListener listener) {
            this.value = value;
            this.listener = listener;
        }

        public void refresh() {
            final DSCalculatedField field = SnappiiApplication.getConfig().getControlById(value.getControlId());
            listener.onStart();
            if (field == null || !field.isFilterReady()) {
                finish("");
                return;
            }
            SelectDataQuery query = new SelectDataQuery();
            query.setDataSourceId(field.getDataSourceId());
            query.setAggregateFunction(field.getAggregateFunction());
            query.setWhereItems(field.getServerFilter().getWhereItems());
            query.setRequestParams(field.getServerFilter().requestParams);
            DataSourceManager.getInstance().select(query, new AsyncHandler<DataSourceSelectResult>() {
                @Override
                public void onSuccess(DataSourceSelectResult result) {
                    finish(result.isSuccess() ? getResultText(field.getAggregateFunction(), result) : "");
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, "Cannot compute " + value.getControlId(), e);
                    finish("");
                }
            });
        }

        private void finish(String text) {
            value.setTextValue(text);
            value.setEmpty(StringUtils.isEmpty(text));
            listener.onFinish(value);
        }

        /**
         * The "result" value of the first row, or for a whole row (FIRST, LAST) its aggregated
         * field. Numeric aggregates are written without a trailing ".0".
         */
        private static String getResultText(AggregateFunction function, DataSourceSelectResult result) {
            if (result.getItems().isEmpty()) {
                return "";
            }
            DatasourceItem item = result.getItems().get(0);
            SValue resultValue = item.getValues().get("result");
            if (resultValue == null && function.getAffectedField() != null) {
                resultValue = item.getValues().get(function.getAffectedField());
            }
            String text = resultValue != null && resultValue.getTextValue() != null ? resultValue.getTextValue() : "";
            DataSourceEnums.AggregateFunctionType type = function.getFunctionType();
            if (type != DataSourceEnums.AggregateFunctionType.FIRST && type != DataSourceEnums.AggregateFunctionType.LAST) {
                try {
                    text = FormulasEngine.formatNumber(Double.parseDouble(text));
                } catch (NumberFormatException ignore) {
                }
            }
            return text;
        }
    }
}
