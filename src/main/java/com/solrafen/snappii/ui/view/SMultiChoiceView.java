/*
 * Lets the user pick one or several strings for a form field and keeps them as one delimited text
 * in the value. showChoicesDialog either builds the option list at once or selects it
 * asynchronously from a data source and posts the rest to the UI thread. Each path of the dialog,
 * including the add-option dialog it can open, ends in onOptionsChosen, which joins the choice
 * into a new value, passes it through setValue and reports user input. getSelectedOptions splits
 * the current text back into options, so each dialog opens with the present choice ticked.
 */
package com.solrafen.snappii.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.controls.ChoiceFromDBOptions;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceSelectResult;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.SelectDataQuery;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A choice list (MultipleChoiceList): shows the chosen options joined by the list's delimiter, or its
 * placeholder. A click goes, like any button's, to the SButtonListener, whose
 * MultichoiceClickListener recalculates the list's filter and calls showChoicesDialog. The options
 * are the configured ones plus those the user added, or the distinct values of a data-source field
 * selected with the list's filter and sort options.
 */
public class SMultiChoiceView extends SCustomButtonView implements SCanBeChanged, SCanBeCleared {
    private static final String TAG = SMultiChoiceView.class.getSimpleName();

    /**
     * Assigned only by createView, before setUp and setValue, which read it. A view built with the
     * bare constructor has none.
     */
    private MultipleChoiceList control;
    private UserInputListener userInputListener;
    /**
     * Options the user added to a list that allows it; they are kept for this view's lifetime.
     */
    private final List<String> addedOptions = new ArrayList<String>();

    public SMultiChoiceView(Context context) {
        super(context);
    }

    public static SView createView(Context context, MultipleChoiceList control) {
        SMultiChoiceView view = new SMultiChoiceView(context);
        view.control = control;
        view.setUp(control);
        view.setValue(null);
        return view;
    }

    /**
     * An empty value shows the placeholder (or the caption when there is none).
     */
    @Override
    public void setValue(SValue value) {
        // Cloned under this control's id so the caller's object is not shared; null becomes a new
        // value marked empty.
        SValue shown = value != null ? value.clone(getControlId()) : new SValue(getControlId());
        if (value == null) {
            shown.setEmpty(true);
        }
        super.setValue(shown);
        if (shown.isEmpty() || StringUtils.isEmpty(shown.getTextValue())) {
            setText(StringUtils.isNotEmpty(control.getPlaceHolder()) ? control.getPlaceHolder() : control.getTitle());
        }
    }

    /**
     * The chosen options, split from the value's text by the delimiter.
     */
    private List<String> getSelectedOptions() {
        List<String> selected = new ArrayList<String>();
        SValue value = getValue();
        if (value == null || value.isEmpty() || StringUtils.isEmpty(value.getTextValue())) {
            return selected;
        }
        String text = value.getTextValue();
        // A single-choice list, or one without a delimiter, treats the whole text as one option,
        // even if it contains commas.
        if (control.getSelectionType() == MultipleChoiceList.SelectionType.SINGLE || StringUtils.isEmpty(control.getDelimiter())) {
            selected.add(text);
            return selected;
        }
        // The delimiter is trimmed unless it is all whitespace, and parts are trimmed with blank
        // ones dropped. With ", " the text "A, B,,C" splits on "," into "A", "B" and "C".
        String delimiter = control.getDelimiter().trim().isEmpty() ? control.getDelimiter() : control.getDelimiter().trim();
        for (String part : StringUtils.splitByWholeSeparator(text, delimiter)) {
            if (!part.trim().isEmpty()) {
                selected.add(part.trim());
            }
        }
        return selected;
    }

    public void showChoicesDialog() {
        if (control.getChoiceListSource() == MultipleChoiceList.ChoiceListSource.DATA_SOURCE) {
            loadDataSourceOptions();
        } else {
            // A copy, because adding options here and in the overload below must not change the
            // configured list.
            List<String> options = new ArrayList<String>(control.getOptions());
            for (String added : addedOptions) {
                // Configured options come first, then added ones in the order they were added,
                // without duplicates.
                if (!options.contains(added)) {
                    options.add(added);
                }
            }
            showChoicesDialog(options);
        }
    }

    /**
     * Selects the items of the options' data source that pass the list's filter, sorted by its sort
     * options, and offers the distinct values of the bound field.
     */
    private void loadDataSourceOptions() {
        final ChoiceFromDBOptions dbOptions = control.getDbOptions();
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dbOptions.getDataSourceId());
        // The filter comes from the server search options (where items and request params); the
        // order comes from the sort options.
        query.setWhereItems(dbOptions.getServerSearchOptions().getWhereItems());
        query.setRequestParams(dbOptions.getServerSearchOptions().requestParams);
        query.setSortOptions(dbOptions.getSortOptions());
        DataSourceManager.getInstance().select(query, new BaseAsyncHandler<DataSourceSelectResult>() {
            @Override
            public void onSuccess(final DataSourceSelectResult result) {
                // post moves the result onto the view's UI thread, which the dialog and toast
                // need, whatever thread the handler calls back on.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (!result.isSuccess()) {
                            showLoadingError();
                            return;
                        }
                        // The set keeps the first-seen order of the sorted items and drops
                        // repeats: field texts "Red", "Blue", "Red" and "" give "Red", "Blue".
                        Set<String> options = new LinkedHashSet<String>();
                        for (DatasourceItem item : result.getItems()) {
                            String option = getFieldText(item, dbOptions.getFieldId());
                            if (StringUtils.isNotBlank(option)) {
                                options.add(option);
                            }
                        }
                        showChoicesDialog(new ArrayList<String>(options));
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "Can't load the options of " + getControlId(), e);
                // The error is logged where the handler calls back, and the toast is posted to the
                // UI thread like the success path.
                post(new Runnable() {
                    @Override
                    public void run() {
                        showLoadingError();
                    }
                });
            }
        });
    }

    private static String getFieldText(DatasourceItem item, String fieldId) {
        // The typed value's text wins. The raw value is the fallback and may be null, which the
        // caller drops as blank.
        SValue value = item.getValues().get(fieldId);
        if (value != null && value.getTextValue() != null) {
            return value.getTextValue();
        }
        return item.getRawValues().get(fieldId);
    }

    private void showLoadingError() {
        Toast.makeText(getContext(), Utils.getLocalString("unableRetrieveDataMessage", "Unable to retrieve data"), Toast.LENGTH_LONG).show();
    }

    /**
     * Single choice: a tap picks the option and closes the dialog. Multiple choice: options are
     * ticked and OK takes them. A list that allows it has an Add button for a new option.
     */
    private void showChoicesDialog(final List<String> options) {
        List<String> selected = getSelectedOptions();
        // A chosen option that is no longer offered (e.g. one typed before) stays choosable.
        for (String option : selected) {
            if (!options.contains(option)) {
                options.add(option);
            }
        }
        // The listeners index into this array, so it must match options after the appends above.
        final String[] items = options.toArray(new String[options.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(StringUtils.isNotEmpty(control.getTitle()) ? control.getTitle() : control.getPlaceHolder());
        if (control.getSelectionType() == MultipleChoiceList.SelectionType.SINGLE) {
            // The index is -1, nothing checked, when nothing is chosen. Otherwise it is the first
            // chosen option, which the loop above guarantees is in the list.
            builder.setSingleChoiceItems(items, selected.isEmpty() ? -1 : options.indexOf(selected.get(0)), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onOptionsChosen(Arrays.asList(items[which]));
                    // A single-choice dialog has no OK button; a tap both commits and closes it.
                    dialog.dismiss();
                }
            });
        } else {
            // Tick state lives in this array, updated on every tap and read only by OK, so Cancel
            // discards the ticks.
            final boolean[] checked = new boolean[items.length];
            for (int i = 0; i < items.length; i++) {
                checked[i] = selected.contains(items[i]);
            }
            builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    checked[which] = isChecked;
                }
            });
            builder.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    List<String> chosen = new ArrayList<String>();
                    for (int i = 0; i < items.length; i++) {
                        if (checked[i]) {
                            chosen.add(items[i]);
                        }
                    }
                    onOptionsChosen(chosen);
                }
            });
        }
        if (control.isAllowAddOptions()) {
            builder.setNeutralButton(Utils.getLocalString("addButton", "Add"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showAddOptionDialog();
                }
            });
        }
        // A null listener just closes the dialog and leaves the value unchanged.
        builder.setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null);
        builder.show();
    }

    /**
     * Asks for a new option; it is added to the offered options and chosen (in a multiple-choice
     * list, together with the options already chosen).
     */
    private void showAddOptionDialog() {
        final EditText input = new EditText(getContext());
        new AlertDialog.Builder(getContext())
                .setTitle(Utils.getLocalString("addOptionTitle", "New option"))
                .setView(input)
                .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Blank input is ignored and closes the dialog without choosing anything.
                        String option = input.getText().toString().trim();
                        if (option.isEmpty()) {
                            return;
                        }
                        // The option is remembered only if it is new to both lists. In a
                        // data-source list addedOptions is never read, so there it comes back in
                        // later dialogs only while it is chosen.
                        if (!addedOptions.contains(option) && !control.getOptions().contains(option)) {
                            addedOptions.add(option);
                        }
                        List<String> chosen = new ArrayList<String>();
                        // Multiple choice keeps the current options and appends the new one, so
                        // "A, B" plus "C" becomes "A, B, C" with ", ". Single choice replaces the
                        // choice.
                        if (control.getSelectionType() == MultipleChoiceList.SelectionType.MULTIPLE) {
                            chosen.addAll(getSelectedOptions());
                        }
                        if (!chosen.contains(option)) {
                            chosen.add(option);
                        }
                        onOptionsChosen(chosen);
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .show();
    }

    /**
     * The user's choice becomes the value's text, the options joined by the delimiter (e.g.
     * "A, B").
     */
    private void onOptionsChosen(List<String> chosen) {
        // Starting from a clone of the current value carries over its other settings.
        SValue value = getValue() != null ? getValue().clone(getControlId()) : new SValue(getControlId());
        String delimiter = control.getDelimiter() != null ? control.getDelimiter() : MultipleChoiceList.DELIMITER_DEFAULT;
        // An empty choice joins to "" and is marked empty, so setValue shows the placeholder
        // again.
        value.setTextValue(StringUtils.join(chosen, delimiter));
        value.setEmpty(chosen.isEmpty());
        value.setDefault(false);
        // setValue clones again and refreshes the caption.
        setValue(value);
        // Only choices made in the dialogs report user input; setValue called from elsewhere does
        // not.
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
    }

    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
    }

    @Override
    public void clear() {
        // Clearing goes through setValue(null), giving an empty value and the placeholder.
        setValue(null);
    }
}
