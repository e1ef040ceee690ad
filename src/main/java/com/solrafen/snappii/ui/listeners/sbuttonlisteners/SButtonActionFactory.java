package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Address;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.CalculateButton;
import com.solrafen.snappii.config.controls.GetDirectionsButton;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.PostFacebookButton;
import com.solrafen.snappii.config.controls.PostTwitterButton;
import com.solrafen.snappii.config.controls.RSSReaderButton;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.config.controls.VideoButton;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.interfaces.InvalidateListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.fragments.QuestionsFragment;
import com.solrafen.snappii.ui.listeners.AddToContactListener;
import com.solrafen.snappii.ui.listeners.CalculateButtonListener;
import com.solrafen.snappii.ui.listeners.ForgotPasswordListener;
import com.solrafen.snappii.ui.listeners.GetDirectionsButtonListener;
import com.solrafen.snappii.ui.listeners.LoginClickListener;
import com.solrafen.snappii.ui.listeners.LogoutClickListener;
import com.solrafen.snappii.ui.listeners.PDFRunListener;
import com.solrafen.snappii.ui.listeners.PostFacebookListener;
import com.solrafen.snappii.ui.listeners.PostTwitterListener;
import com.solrafen.snappii.ui.listeners.SignupClickListener;
import com.solrafen.snappii.ui.view.FormAction;
import com.solrafen.snappii.ui.view.FormView;
import com.solrafen.snappii.ui.view.SBaseListView;
import com.solrafen.snappii.ui.view.SBusinessValue;
import com.solrafen.snappii.ui.view.SFormValue;
import com.solrafen.snappii.ui.view.SMultiChoiceView;
import com.solrafen.snappii.ui.view.SPDFButtonView;
import com.solrafen.snappii.ui.view.SValue;
import com.solrafen.snappii.ui.view.SView;

import org.apache.commons.lang3.StringUtils;

import java.util.List;

/**
 * Finds the action of a clicked button control: the listener that serves that kind of control,
 * built with the form (or list row) the button sits on.
 */
public class SButtonActionFactory {

    private static final String TAG = SButtonActionFactory.class.getSimpleName();

    /**
     * Types of plain button controls (SnappiiButton.getControlType()) that have an action.
     */
    public static final String SUBMIT = "submit";
    public static final String CLEAR = "clear";
    public static final String RESET = "reset";
    public static final String LOGIN = "login";
    public static final String SIGNUP = "signup";
    public static final String LOGOUT = "logout";
    public static final String REMOVE_ACCOUNT = "removeAccount";
    public static final String FORGOT_PASSWORD = "forgotPassword";
    public static final String ADD_TO_CONTACT = "addToContact";
    public static final String QUESTIONS = "questions";

    private NewSnappiiRequestor requestor;
    private List<SnappiiButton> buttons;
    private SFormValue formValue;
    private View parentView;

    public SButtonActionFactory setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
        return this;
    }

    /**
     * The controls of the form or list cell the button sits on (the formulas' scope).
     */
    public SButtonActionFactory setButtons(List<SnappiiButton> buttons) {
        this.buttons = buttons;
        return this;
    }

    /**
     * The values of the form or list row the button sits on.
     */
    public SButtonActionFactory setFormValue(SFormValue formValue) {
        this.formValue = formValue;
        return this;
    }

    /**
     * The FormView or list view (SBaseListView) holding the button.
     */
    public SButtonActionFactory setParentView(View parentView) {
        this.parentView = parentView;
        return this;
    }

    /**
     * The action of the clicked view; never null.
     */
    public Executor getListener(SView view) {
        Context context = ((View) view).getContext();
        SnappiiButton control = SnappiiApplication.getConfig().getControlById(view.getControlId());
        if (formValue != null && parentView instanceof SBaseListView) {
            // A row's values: forms opened or submitted from it know which list they came from.
            formValue.setParentControlId(((SBaseListView) parentView).getAdvancedControl().getControlId());
        }
        if (view instanceof Executor) {
            // A view that carries out its own action (add to favorites).
            return (Executor) view;
        }
        if (view instanceof SMultiChoiceView) {
            return new MultichoiceClickListener(view.getControlId(), buttons, parentView, view, formValue);
        }
        if (control == null) {
            return new LogExecutor("Control " + view.getControlId() + " is not in the config");
        }
        if (view instanceof SPDFButtonView && control instanceof PdfFormControl) {
            return new PDFRunListener(context, getPdfUrl((PdfFormControl) control), view);
        }
        if (control instanceof CalculateButton) {
            return new CalculateButtonListener(context, (CalculateButton) control, parentView, buttons, formValue);
        }
        if (control instanceof GetDirectionsButton) {
            return new GetDirectionsButtonListener(context, formValue, (GetDirectionsButton) control);
        }
        if (control instanceof VideoButton) {
            return new ViewUrlExecutor(context, getVideoUrl((VideoButton) control));
        }
        if (control instanceof PostFacebookButton) {
            PostFacebookButton post = (PostFacebookButton) control;
            return new PostFacebookListener(context, getFieldText(post.getPostText(), post.getTextFieldId()));
        }
        if (control instanceof PostTwitterButton) {
            PostTwitterButton post = (PostTwitterButton) control;
            return new PostTwitterListener(context, getFieldText(post.getPostText(), post.getTextFieldId()));
        }
        if (control instanceof RSSReaderButton) {
            RSSReaderButton rss = (RSSReaderButton) control;
            return new ViewUrlExecutor(context, getFieldText(rss.getUrl(), rss.getUrlFieldId()));
        }
        if (control instanceof UniversalFormControl) {
            UniversalFormControl form = (UniversalFormControl) control;
            if (form.isUseInvisibleFormMode()) {
                InvisibleSubmitListener listener = new InvisibleSubmitListener(context, form, formValue);
                if (parentView instanceof InvalidateListener) {
                    listener.setInvalidateListener((InvalidateListener) parentView);
                }
                return listener;
            }
            return new OpenFormExecutor(createOpenedFormValue(form));
        }
        String type = control.getControlType();
        if (SUBMIT.equals(type) || CLEAR.equals(type) || RESET.equals(type)) {
            if (parentView instanceof FormView) {
                return new FormActionExecutor((FormView) parentView, type);
            }
            return new LogExecutor("A " + type + " button works only on a form: " + control.getControlId());
        }
        if (FORGOT_PASSWORD.equals(type)) {
            return new ForgotPasswordListener(view, formValue, requestor);
        }
        if (ADD_TO_CONTACT.equals(type)) {
            return createAddToContactListener(context, control);
        }
        if (QUESTIONS.equals(type)) {
            final Activity activity = (Activity) context;
            return new Executor() {
                @Override
                public void execute() {
                    QuestionsFragment.show(activity, null);
                }
            };
        }
        if (LOGIN.equals(type) || SIGNUP.equals(type) || LOGOUT.equals(type) || REMOVE_ACCOUNT.equals(type)) {
            TabBottomAppActivity activity = findActivity(context);
            if (activity == null) {
                return new LogExecutor("A " + type + " button needs the app's activity: " + control.getControlId());
            }
            if (LOGIN.equals(type)) {
                return new LoginClickListener(activity);
            } else if (SIGNUP.equals(type)) {
                return new SignupClickListener(activity);
            } else if (LOGOUT.equals(type)) {
                return new LogoutClickListener(activity);
            }
            return new RemoveAccountButtonListener(activity, requestor);
        }
        if (control.getControls() != null && !control.getControls().isEmpty()) {
            // A button with children opens them as a form of its own.
            return new OpenFormExecutor(createOpenedFormValue(control));
        }
        return new LogExecutor("No action for " + control);
    }

    /**
     * Values of a form opened from this button's form or row: it shows the same data source row.
     * A form that updates its data source opens in edit mode (2).
     */
    private SFormValue createOpenedFormValue(SnappiiButton control) {
        SFormValue value = new SFormValue(control.getControlId());
        if (formValue != null) {
            value.setDatasourceItem(formValue.getDatasourceItem());
            value.setParentControlId(formValue.getParentControlId());
            if (control instanceof UniversalFormControl && formValue.getDatasourceItem() != null) {
                FormAction action = ((UniversalFormControl) control).getDataSourceAction();
                if (action != null && action.getSubmissionType() == FormAction.SubmissionType.UPDATE) {
                    value.setMode(2);
                }
            }
        }
        return value;
    }

    /**
     * The PDF of the row's URL field when the control names one and the row has it, otherwise the
     * control's template.
     */
    private String getPdfUrl(PdfFormControl control) {
        if (StringUtils.isNotEmpty(control.getPdfUrlFieldId()) && formValue != null && formValue.getDatasourceItem() != null) {
            SValue urlValue = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), control.getPdfUrlFieldId());
            if (urlValue != null && StringUtils.isNotBlank(urlValue.getTextValue())) {
                return urlValue.getTextValue();
            }
        }
        return control.getPdfFormTemplate();
    }

    /**
     * The YouTube page of the button's video: the row's URL field when the button names one and the
     * row has it, otherwise the button's embed code.
     */
    private String getVideoUrl(VideoButton control) {
        VideoButton video = new VideoButton(control);
        if (StringUtils.isNotEmpty(control.getUrlFieldId()) && formValue != null && formValue.getDatasourceItem() != null) {
            SValue urlValue = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), control.getUrlFieldId());
            if (urlValue != null && StringUtils.contains(urlValue.getTextValue(), "v=")) {
                video.setUrlFieldValue(urlValue.getTextValue());
            }
        }
        return "https://www.youtube.com/watch?v=" + video.getYoutubeId();
    }

    /**
     * The button's text (a post's text, a feed's URL), or else the text of the row's field it names
     * (or of the form value of that id).
     */
    private String getFieldText(String text, String fieldId) {
        if (StringUtils.isNotBlank(text)) {
            return text;
        }
        if (formValue != null && StringUtils.isNotEmpty(fieldId)) {
            SValue value = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), fieldId);
            value = value != null ? value : formValue.getValueByControlId(fieldId);
            if (value != null) {
                return value.getTextValue();
            }
        }
        return "";
    }

    /**
     * Adds the business the form shows (a nearby search result) to the contacts.
     */
    private Executor createAddToContactListener(Context context, SnappiiButton control) {
        if (formValue != null) {
            for (SValue value : formValue.getValues()) {
                if (value instanceof SBusinessValue && ((SBusinessValue) value).getBusiness() != null) {
                    Business business = ((SBusinessValue) value).getBusiness();
                    List<Address> addresses = business.getAddresses();
                    String address = addresses != null && !addresses.isEmpty() ? addresses.get(0).toString() : "";
                    return new AddToContactListener(context, business.getName(), address, business.getPhone(), "",
                            business.getName());
                }
            }
        }
        return new LogExecutor("No business to add to the contacts for " + control.getControlId());
    }

    private static TabBottomAppActivity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof TabBottomAppActivity) {
                return (TabBottomAppActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Shows a form over the current one.
     */
    private static class OpenFormExecutor implements Executor {
        private final SFormValue formValue;

        OpenFormExecutor(SFormValue formValue) {
            this.formValue = formValue;
        }

        @Override
        public void execute() {
            SnappiiApplication.getFormManager().pushForm(formValue);
        }
    }

    /**
     * Opens a URL in the app that handles it: a video's page (YouTube or the browser), a feed (a
     * reader or the browser).
     */
    private static class ViewUrlExecutor implements Executor {
        private final Context context;
        private final String url;

        ViewUrlExecutor(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        @Override
        public void execute() {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "No app opens " + url, e);
            }
        }
    }

    /**
     * Submit, clear or reset of the form the button sits on.
     */
    private static class FormActionExecutor implements Executor {
        private final FormView formView;
        private final String type;

        FormActionExecutor(FormView formView, String type) {
            this.formView = formView;
            this.type = type;
        }

        @Override
        public void execute() {
            if (SUBMIT.equals(type)) {
                formView.submit();
            } else if (CLEAR.equals(type)) {
                formView.clear();
            } else {
                formView.reset();
            }
        }
    }

    /**
     * A button without an action: the click is only logged.
     */
    private static class LogExecutor implements Executor {
        private final String message;

        LogExecutor(String message) {
            this.message = message;
        }

        @Override
        public void execute() {
            Log.w(TAG, message);
        }
    }
}
