/*
 * Maps each configured control to the view that shows it and to the value that view starts with,
 * using the context and requestor given at construction. Both createView and createControlValue
 * test the control with an instanceof chain in a fixed order, so the first matching branch wins
 * and a control matching several checks gets the earliest one. createControlValue prefers the
 * field of the given data source row and otherwise builds a value of the kind the view holds, then
 * sets its empty flag by kind. isDateType keeps the date decision the same in both methods.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.AudioPlayer;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.PhotoInput;
import com.solrafen.snappii.config.controls.RadioGroup;
import com.solrafen.snappii.config.controls.SearchButton;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.network.NewSnappiiRequestor;

import org.apache.commons.lang3.StringUtils;

/**
 * Makes the view and the value of each kind of configured control.
 */
public class SViewFactory {

    /**
     * Log tag for the warning in isFavoritesList when a list names a data source the config does
     * not have.
     */
    private static final String TAG = SViewFactory.class.getSimpleName();
    /**
     * Plain controls that show a picture.
     */
    public static final String IMAGE_TYPE = "image";
    /**
     * Plain buttons that add the row they sit on to the favorites.
     */
    public static final String ADD_TO_FAVORITES_TYPE = "addToFavorites";
    /**
     * Plain controls that show the business of a search result (SBusinessValue).
     */
    public static final String BUSINESS_TYPE = "business";
    /**
     * Plain controls that show the page of a web search result (SWebViewValue).
     */
    public static final String WEB_VIEW_TYPE = "webView";

    private final Context context;
    /**
     * Handed unchanged to the views that talk to the backend: the file upload input and the search
     * view.
     */
    private final NewSnappiiRequestor requestor;

    /**
     * @param context   the activity the views are shown in (the search view needs an activity)
     * @param requestor used by the views that talk to the backend
     */
    public SViewFactory(Context context, NewSnappiiRequestor requestor) {
        this.context = context;
        this.requestor = requestor;
    }

    /**
     * Lets callers reach the same requestor the factory passes to its views.
     */
    public NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    /**
     * The view of the control.
     *
     * @param item the data source row the view belongs to (a list cell, a detail form), or null
     */
    public SView createView(SnappiiButton control, DatasourceItem item) {
        SView view;
        // Checked before the UniversalFormControl branch so that a PDF form with no pages gets the
        // button that opens its PDF; a PDF form with pages falls through to the branches below.
        if (control instanceof PdfFormControl && control.getPages().isEmpty()) {
            // A PDF form without inputs to fill: the button opens its PDF.
            view = SPDFButtonView.createView(context, control);
        } else if (control instanceof UniversalFormControl) {
            UniversalFormControl form = (UniversalFormControl) control;
            // Only FRAMED_VIEW embeds the form in the layout; any other frame type, including
            // null, gets a button.
            if (form.getFrameType() == UniversalFormControl.FrameType.FRAMED_VIEW) {
                view = FormView.createView(context, form);
            } else {
                // A button that opens the form or submits it unseen (SButtonActionFactory).
                view = SCustomButtonView.createView(context, form);
            }
        } else if (control instanceof AdvancedControl) {
            AdvancedControl advancedControl = (AdvancedControl) control;
            // Whether the list shows favorites depends on its data source's type in the config,
            // not on the control itself.
            if (isFavoritesList(advancedControl)) {
                view = FavoritesAdvancedListView.createView(context, advancedControl, item);
            } else {
                view = SAdvancedListView.createView(context, advancedControl, item);
            }
        } else if (control instanceof TableInput) {
            view = STableInputView.createView(context, (TableInput) control);
        } else if (control instanceof BooleanInput) {
            view = SBooleanInputView.createView(context, (BooleanInput) control);
        } else if (control instanceof MultipleChoiceList) {
            view = SMultiChoiceView.createView(context, (MultipleChoiceList) control);
        } else if (control instanceof RadioGroup) {
            view = RadioInputManager.createView(context, (RadioGroup) control);
        } else if (control instanceof LocationInput) {
            view = SLocationInputView.createView(context, (LocationInput) control);
        } else if (control instanceof TextInput) {
            TextInput textInput = (TextInput) control;
            // DATE, TIME and DATETIME text inputs get the date picker view; every other data type,
            // including null, gets a plain text field.
            if (isDateType(textInput.getDataType())) {
                view = SDateInputView.createView(context, textInput);
            } else {
                view = SEditTextView.createView(context, textInput);
            }
        } else if (control instanceof PhotoInput || control instanceof VideoInput || control instanceof CodeInput
                || IMAGE_TYPE.equals(control.getControlType())) {
            // Photo, video and code inputs share this view with plain controls whose type is
            // "image".
            view = SImageView.createView(context, control);
        } else if (control instanceof FileUploadInput) {
            view = SDataUploadInputView.createView(context, (FileUploadInput) control, requestor);
        } else if (control instanceof DSCalculatedField) {
            view = DSCalculatedFieldView.createView(context, (DSCalculatedField) control);
        } else if (control instanceof AudioPlayer) {
            view = SAudioPLayerView.createView(context, (AudioPlayer) control);
        } else if (control instanceof SearchButton) {
            view = SearchView.createView(context, (SearchButton) control, requestor);
        } else if (BUSINESS_TYPE.equals(control.getControlType())) {
            // These string type tests come after every subclass test, so a control of a matched
            // subclass never reaches them even if its type string matches.
            view = SBusinessView.createView(context, control);
        } else if (WEB_VIEW_TYPE.equals(control.getControlType())) {
            view = SWebView.createView(context, control);
        } else if (ADD_TO_FAVORITES_TYPE.equals(control.getControlType())) {
            view = SAddToFavoritesButtonView.createView(context, control);
        } else {
            // Every other control is a button or a label.
            view = SCustomButtonView.createView(context, control);
        }
        // Never null here: every branch assigns a view, and the final else catches whatever no
        // earlier test matched.
        return view;
    }

    /**
     * The value the control's view starts with: the row's field for a control shown for a data
     * source row, otherwise an empty value of the kind the view shows.
     *
     * @param item the data source row, or null
     */
    public SValue createControlValue(SnappiiButton control, DatasourceItem item) {
        // A null control gives a null value rather than an exception.
        if (control == null) {
            return null;
        }
        if (item != null) {
            // A row's field wins over any default. The value is rebound to this control's id and
            // returned at once, so the empty-flag rules at the end of the method are not applied
            // to it.
            SValue itemValue = DataSourceUtils.getValueFromDatasourceItem(item, control);
            if (itemValue != null) {
                itemValue.setControlId(control.getControlId());
                return itemValue;
            }
        }
        String controlId = control.getControlId();
        SValue value;
        if (control instanceof PdfFormControl) {
            // Submitted as a PDF form: the backend fills the control's template.
            SPdfFormValue pdfFormValue = new SPdfFormValue(controlId);
            // The starting path is the control's template; SPdfFormValue's toString sends it when
            // the form is submitted.
            pdfFormValue.setPath(((PdfFormControl) control).getPdfFormTemplate());
            value = pdfFormValue;
        } else if (control instanceof UniversalFormControl
                && ((UniversalFormControl) control).getFrameType() == UniversalFormControl.FrameType.FRAMED_VIEW) {
            SFormValue formValue = new SFormValue(controlId);
            // Here item is either null or a row that held no field for this control.
            formValue.setDatasourceItem(item);
            value = formValue;
        } else if (control instanceof TableSelectionControl) {
            // Tested before TableInput, so a control matching both gets a selection value.
            value = new STableSelectionValue(controlId);
        } else if (control instanceof TableInput) {
            value = new STableInputValue(controlId);
        } else if (control instanceof BooleanInput) {
            value = new SBooleanValue(controlId);
        } else if (control instanceof RadioGroup) {
            value = new SRadioInputValue(controlId);
        } else if (control instanceof LocationInput) {
            value = new SLocationValue(controlId);
        } else if (control instanceof TextInput && isDateType(((TextInput) control).getDataType())) {
            SCalendarValue calendarValue = new SCalendarValue(controlId);
            // The calendar value keeps the data type as its format, so a date, time or datetime
            // value is read back in the same form.
            calendarValue.setFormat(((TextInput) control).getDataType());
            value = calendarValue;
        } else if (control instanceof PhotoInput) {
            value = new SImageValue(controlId);
        } else if (control instanceof VideoInput) {
            value = new SVideoValue(controlId);
        } else if (control instanceof CodeInput) {
            value = new SCodeValue(controlId);
        } else if (control instanceof FileUploadInput) {
            value = new SDataUploadValue(controlId);
        } else if (control instanceof SearchButton && BUSINESS_TYPE.equals(((SearchButton) control).getSearchType())) {
            // The query and the businesses found.
            value = new SBusinessListValue();
            value.setControlId(controlId);
        } else if (control instanceof AudioPlayer) {
            SAudioValue audioValue = new SAudioValue(controlId);
            audioValue.setPath(((AudioPlayer) control).getUrl());
            value = audioValue;
        } else if (IMAGE_TYPE.equals(control.getControlType())) {
            // A plain image control starts with the picture configured on it, so it is not empty
            // when that picture is set.
            SImageValue imageValue = new SImageValue(controlId);
            imageValue.setPath(control.getImage());
            value = imageValue;
        } else {
            // Buttons, labels and any other control keep a plain text value holding "".
            value = new SValue(controlId);
        }
        // A file value counts as empty when its path is blank; StringUtils.isBlank is true for
        // null, "" and whitespace. For example, an audio player whose URL is "" starts empty,
        // while one with a URL does not.
        if (value instanceof SFileValue) {
            value.setEmpty(StringUtils.isBlank(((SFileValue) value).getPath()));
        } else if (value instanceof SPdfFormValue) {
            // Same rule for a PDF form: it is empty only if its template path is blank.
            value.setEmpty(StringUtils.isBlank(((SPdfFormValue) value).getPath()));
        } else if (!(value instanceof SFormValue) && !(value instanceof STableValueBase)) {
            value.setEmpty(true);
        }
        return value;
    }

    private static boolean isDateType(DataType dataType) {
        // The one place that decides which text inputs count as dates, shared by createView and
        // createControlValue so the view and its value stay the same kind.
        return dataType == DataType.DATE || dataType == DataType.TIME || dataType == DataType.DATETIME;
    }

    private static boolean isFavoritesList(AdvancedControl control) {
        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(control.getDataSourceId());
        // An unknown data source id is logged and the list is treated as an ordinary list, not as
        // favorites.
        if (dataSource == null) {
            Log.w(TAG, "No data source " + control.getDataSourceId() + " for list " + control.getControlId());
        }
        return dataSource != null && dataSource.getType() == DataSource.Type.FAVORITES;
    }
}
