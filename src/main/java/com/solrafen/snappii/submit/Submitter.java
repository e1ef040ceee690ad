/*
 * Turns a form button press into a submission. It compiles a task record from the button and form
 * value, then prunes the record's actions for edit mode without a datasource item and for
 * advanced-list custom forms. It picks an online or offline strategy from connectivity at that
 * moment. When the control allows it, the user first picks a report format in a dialog, and the
 * choice is written to the record before the strategy runs. The online strategy saves the whole
 * record to the outgoing store and submits it at once. The offline strategy runs datasource
 * actions through an async submit first and saves the remaining actions for later. Both strategies
 * report to one SubmissionListener, which must be set before submit() because each strategy takes
 * its own reference when it is built.
 */
package com.solrafen.snappii.submit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.database.Actions;
import com.solrafen.snappii.database.FormSubmitTaskRecord;
import com.solrafen.snappii.ui.activities.ActionResult;
import com.solrafen.snappii.ui.activities.AsyncFormSubmit;
import com.solrafen.snappii.ui.activities.FormSubmitResultsHandler;
import com.solrafen.snappii.ui.listeners.SharedReportListener;
import com.solrafen.snappii.ui.listeners.VisibleReportListener;
import com.solrafen.snappii.ui.view.FormAction;
import com.solrafen.snappii.ui.view.FormView;
import com.solrafen.snappii.ui.view.SFormValue;
import com.solrafen.snappii.ui.view.SPdfFormValue;
import com.solrafen.snappii.ui.view.SValue;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class Submitter {

    private final static String TAG = Submitter.class.getSimpleName();

    /**
     * Decides the action filtering in submit() and is passed to each strategy, which uses it to
     * flag advanced-list custom forms to the results handler.
     */
    private FormView.Type formType;

    /**
     * onSubmissionStarted fires once, before the strategy runs. onSubmissionFinished fires on both
     * success and error. doAfterSubmit follows onSubmissionFinished only on success paths.
     */
    public interface SubmissionListener {
        void onSubmissionStarted();

        void onSubmissionFinished();

        void doAfterSubmit();
    }

    private final Context context;
    private final SnappiiButton control;
    private final SFormValue formValue;
    private SubmissionListener submissionListener;

    public Submitter(Context context, SnappiiButton control, SFormValue formValue, FormView.Type formType) {
        this.context = context;
        this.control = control;
        this.formValue = formValue;
        this.formType = formType;
    }

    public void submit() {
        FormSubmitTaskRecord taskRecord = SubmitUtils.compileSubmitTask(getContext(), control, formValue);

        // mode 2 is the edit mode, which needs an existing datasource item
        if (formValue.getMode() == 2 && formValue.getDatasourceItem() == null) {
            // Removing through the iterator edits the record's own action list in place, and every
            // submitByDatasource action is dropped, not just the first.
            ListIterator<FormAction> it = taskRecord.getActions().getList().listIterator();
            while (it.hasNext()) {
                FormAction action = it.next();
                if ("submitByDatasource".equals(action.getActionType())) {
                    it.remove();
                    Log.i(TAG, "Refuse to submit to dataSource. Have not proper dataSource item with EDIT mode.");
                }
            }
        }
        // Advanced-list custom forms keep only datasource actions: [submitByDatasource, email]
        // becomes [submitByDatasource]. If the edit-mode filter above also ran, the list ends up
        // empty.
        if(getType() == FormView.Type.ADVANCED_LIST_CUSTOM_FORM) {
            ListIterator<FormAction> it = taskRecord.getActions().getList().listIterator();
            while (it.hasNext()) {
                FormAction action = it.next();
                if (!"submitByDatasource".equals(action.getActionType())) {
                    it.remove();
                }
            }
        }
        SubmitterImpl impl = getImplementation();
        // The record must be attached here, before the format dialog can call setReportFormat,
        // because that call writes straight into the record.
        impl.setFormSubmitRecord(taskRecord);
        if (needUserFormatChoice()) {
            askFormatAndStart(impl);
        } else {
            startSubmission(impl);
        }
    }

    public void setSubmissionListener(SubmissionListener submissionListener) {
        this.submissionListener = submissionListener;
    }

    /**
     * Connectivity is checked once per submit(), so the strategy does not change if the connection
     * drops mid-submission. The listener is copied in here, so a later setSubmissionListener call
     * does not reach an already-built strategy.
     */
    private SubmitterImpl getImplementation() {
        SubmitterImpl impl;
        if (Utils.isConnected()) {
            impl = new OnlineSubmitterImpl(context, control, formValue, formType);
        } else {
            impl = new OfflineSubmitterImpl(context, control, formValue, formType);
        }
        impl.setSubmissionListener(submissionListener);
        return impl;
    }

    private void askFormatAndStart(final SubmitterImpl impl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(Utils.getLocalString("chooseFormatDialogTitle", "Choose format of report"));
        CharSequence[] choices = {
                Utils.getLocalString("xlsFormat", "Excel"),
                Utils.getLocalString("pdfFormat", "PDF"),
                Utils.getLocalString("bothFormat", "Both")};
        // Index 2 ("Both") is preselected. The null click listener leaves the list to track the
        // selection, which the OK handler reads back.
        builder.setSingleChoiceItems(choices, 2, null);
        builder.setPositiveButton(Utils.getLocalString("OkButton", "Ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                int position = alertDialog.getListView().getCheckedItemPosition();
                // List positions map to format values by adding one: Excel 0→1, PDF 1→2, Both 2→3.
                impl.setReportFormat(FormSubmitTaskRecord.UserChosenReportType.fromValue(position + 1));
                startSubmission(impl);
                dialog.dismiss();
            }
        });
        // There is no cancel button. Closing the dialog any other way starts nothing, so
        // onSubmissionStarted never fires.
        builder.show();
    }

    /**
     * True only for a UniversalFormControl that allows format choice. With report sharing on, the
     * answer is true, except in BY_INPUT_CHOICE mode, where it holds only if the chosen boolean
     * input equals its yes value. With sharing off, it is true only if some email TextInput
     * flagged to send a copy has a non-empty value.
     */
    private boolean needUserFormatChoice() {
        boolean ret = false;
        if (control instanceof UniversalFormControl) {
            UniversalFormControl singleControl = (UniversalFormControl) control;
            if (singleControl.isAllowUserChooseFormat()) {
                if(singleControl.isEnableFormReportSharing()) {
                    ret = true;
                    if (singleControl.getFormReportSharingMode() == UniversalFormControl.FormReportSharingMode.BY_INPUT_CHOICE) {
                        String controlId = singleControl.getBooleanInputForChoiceId();
                        // The configured choice control is cast to BooleanInput, and its entered
                        // text is compared with the yes value as an exact string.
                        BooleanInput booleanInput = (BooleanInput) SnappiiApplication.getConfig().getControlById(controlId);
                        String choice = formValue.getValueByControlId(controlId).getTextValue();
                        ret = booleanInput.getYesValue().equals(choice);
                    }
                } else {
                    // Controls from every page of the current mode are scanned, and the loop stops
                    // at the first qualifying email field.
                    List<SnappiiButton> allControls = getAllControls();
                    for (SnappiiButton c : allControls) {
                        if (c instanceof TextInput) {
                            TextInput textInput = (TextInput) c;
                            if (textInput.getDataType() == DataType.EMAIL && textInput.isSendDataCopy()) {
                                String cId = c.getControlId();
                                if (!formValue.getValueByControlId(cId).isEmpty()) {
                                    ret = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Started is fired before the strategy runs, so the listener sees it even when an offline path
     * fires finished synchronously inside impl.submit().
     */
    private void startSubmission(SubmitterImpl impl) {
        fireSubmissionStarted();
        impl.submit();
    }

    private void fireSubmissionStarted() {
        if (submissionListener != null) {
            submissionListener.onSubmissionStarted();
        }
    }

    private FormView.Type getType() {
        return formType;
    }

    private Context getContext() {
        return context;
    }

    private List<SnappiiButton> getAllControls() {
        // Flattens the per-page control lists for the form's current mode into one list, in page
        // order.
        List<List<SnappiiButton>> fullControls = control.getPages(formValue.getMode());
        List<SnappiiButton> allControls = new ArrayList<SnappiiButton>();
        for (List<SnappiiButton> pageControls : fullControls) {
            allControls.addAll(pageControls);
        }
        return allControls;
    }

    /**
     * Holds the state shared by both strategies and routes their progress events to the listener.
     * A null listener makes every fire method a no-op.
     */
    private static abstract class SubmitterImpl {
        private Context context;
        private SnappiiButton control;
        private SFormValue formValue;
        private FormSubmitTaskRecord formSubmitRecord;
        private SubmissionListener submissionListener;
        private FormView.Type formType;

        public SubmitterImpl(Context context, SnappiiButton control, SFormValue formValue, FormView.Type formType) {
            this.context = context;
            this.control = control;
            this.formValue = formValue;
            this.formType = formType;
        }

        public void setSubmissionListener(SubmissionListener submissionListener) {
            this.submissionListener = submissionListener;
        }

        public abstract void submit();

        /**
         * Messages show by default. Only universal and PDF form controls can switch them off.
         */
        protected boolean isShowMessages() {
            boolean showMessages = true;
            if (control instanceof UniversalFormControl) {
                UniversalFormControl singleControl = (UniversalFormControl) control;
                showMessages = singleControl.isShowMessages();
            } else if (PdfFormControl.isPdfFormControl(control)) {
                PdfFormControl pdfFormControl = PdfFormControl.getPdfControl(control);
                showMessages = pdfFormControl.isShowMessages();
            }
            return showMessages;
        }

        public void setFormSubmitRecord(FormSubmitTaskRecord record) {
            this.formSubmitRecord = record;
        }

        /**
         * setFormSubmitRecord must have been called first, since the type is stored on that
         * record.
         */
        public void setReportFormat(FormSubmitTaskRecord.UserChosenReportType type) {
            formSubmitRecord.setUserChosenReportType(type);
        }

        protected FormSubmitTaskRecord getFormSubmitRecord() {
            return formSubmitRecord;
        }

        protected void fireSubmissionFinished() {
            if (submissionListener != null) {
                submissionListener.onSubmissionFinished();
            }
        }

        /**
         * Errors reach the listener through the same onSubmissionFinished callback as success, and
         * doAfterSubmit is not called.
         */
        protected void fireSubmissionError() {
            if (submissionListener != null) {
                submissionListener.onSubmissionFinished();
            }
        }

        protected void doAfterSubmit() {
            if (submissionListener != null) {
                submissionListener.doAfterSubmit();
            }
        }

        protected Context getContext() {
            return context;
        }

        protected SnappiiButton getControl() {
            return control;
        }

        protected SFormValue getFormValue() {
            return formValue;
        }

        protected FormView.Type getFormType() {
            return formType;
        }
    }

    private static class OfflineSubmitterImpl extends SubmitterImpl {

        public OfflineSubmitterImpl(Context context, SnappiiButton control, SFormValue formValue, FormView.Type formType) {
            super(context, control, formValue, formType);
        }

        @Override
        public void submit() {
            final FormSubmitTaskRecord formSubmitRecord = getFormSubmitRecord();
            boolean hasDatasourceAction = false;
            boolean hasOtherActions = false;
            boolean hasPdfForm = false;

            Actions actions = formSubmitRecord.getActions();

            // Any single SPdfFormValue among the record's values marks the form as a PDF form.
            List<SValue> svalues = formSubmitRecord.getFormValue().getValues();
            for (SValue sValue : svalues) {
                if (sValue instanceof SPdfFormValue) {
                    hasPdfForm = true;
                }
            }

            // Only datasource actions not in command mode count as datasource work. Everything
            // else, including command-mode datasource actions, counts as other actions.
            for (FormAction action : actions.getList()) {
                if ("submitByDatasource".equals(action.getActionType()) &&
                        !action.isUseCommandMode()) {
                    hasDatasourceAction = true;
                } else {
                    hasOtherActions = true;
                }
            }

            // Datasource work is split out only when there is no PDF form. For
            // [submitByDatasource, email], the copy keeps [submitByDatasource], the original keeps
            // [email], and the email is handled after the datasource submit completes.
            if (hasDatasourceAction && !hasPdfForm) {
                final FormSubmitTaskRecord dataSourceSubmitRecord = new FormSubmitTaskRecord(formSubmitRecord);
                clearActionsExceptDatasource(dataSourceSubmitRecord);
                removeDatasourceAction(formSubmitRecord);
                // The datasource-only copy is saved to the outgoing store before it is submitted.
                SubmitUtils.saveFormToOutgoing(getContext(), dataSourceSubmitRecord);
                Runnable afterDatasourceSubmit;
                if (!hasOtherActions) {
                    afterDatasourceSubmit = new Runnable() {
                        @Override
                        public void run() {
                            fireSubmissionFinished();
                            doAfterSubmit();
                        }
                    };
                } else {
                    // Passes hasOtherActions true and hasPdfForm false, because this branch is
                    // only reached without a PDF form.
                    afterDatasourceSubmit = new Runnable() {
                        @Override
                        public void run() {
                            processOtherActions(formSubmitRecord, true, false);
                        }
                    };
                }
                submitToDatasource(dataSourceSubmitRecord, afterDatasourceSubmit);
            } else {
                // Here datasource actions stay in the record and travel with the rest. With no
                // other actions and no PDF form, nothing is saved and no listener callback fires.
                processOtherActions(formSubmitRecord, hasOtherActions, hasPdfForm);
            }
        }

        /**
         * Saves the record for later sending, then starts the offline submit. Pending datasource
         * queries are allowed only when there is no PDF form.
         */
        private void processOtherActions(final FormSubmitTaskRecord formSubmitRecord, boolean hasOtherActions, final boolean hasPdfForm) {
            if (hasOtherActions || hasPdfForm) {
                SubmitUtils.saveFormToOutgoing(getContext(), formSubmitRecord);
                if (isShowMessages()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    // The dialog cannot be cancelled, so OK is the only way on, and the finish
                    // callbacks wait for it.
                    builder.setMessage(Utils.getLocalString("submitFormInOfflineMode", "No Internet Connection. Data will be sent automatically next time you run the app."))
                            .setCancelable(false)
                            .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    submitOffline(!hasPdfForm, true);
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // isShowMessages() is false in this branch, so isQuiet is passed as false.
                    submitOffline(!hasPdfForm, isShowMessages());
                }
            }
        }

        /**
         * Keeps datasource actions and any command-mode action, and removes only actions that are
         * neither.
         */
        private void clearActionsExceptDatasource(FormSubmitTaskRecord dataSourceSubmitRecord) {
            Iterator<FormAction> it = dataSourceSubmitRecord.getActions().getList().iterator();
            while (it.hasNext()) {
                FormAction action = it.next();
                if (!"submitByDatasource".equals(action.getActionType()) && !action.isUseCommandMode()) {
                    it.remove();
                }
            }
        }

        /**
         * Removes every datasource action, whether or not it is in command mode. A command-mode
         * datasource action is therefore kept only in the copy.
         */
        private void removeDatasourceAction(FormSubmitTaskRecord formSubmitRecord) {
            Iterator<FormAction> it = formSubmitRecord.getActions().getList().iterator();
            while (it.hasNext()) {
                FormAction action = it.next();
                if ("submitByDatasource".equals(action.getActionType())) {
                    it.remove();
                }
            }
        }

        /**
         * Always uses the strategy's own record. Finished and after-submit fire right after the
         * async task is started, without waiting for it to complete.
         */
        private void submitOffline(boolean allowPendingDatasourceQueries, boolean isQuiet) {
            new AsyncFormSubmit(getContext(), getFormSubmitRecord(), isQuiet)
                    .execute(allowPendingDatasourceQueries);
            fireSubmissionFinished();
            doAfterSubmit();
        }

        private void submitToDatasource(FormSubmitTaskRecord formSubmitTaskRecord, final Runnable afterSubmitRunnable) {
            // No report listener is given, and the results handler below runs with messages off.
            new AsyncFormSubmit(getContext(), formSubmitTaskRecord, false, null) {
                @Override
                public void onFormSubmitted(List<ActionResult> results) {
                    FormSubmitResultsHandler submitResultsHandler = new FormSubmitResultsHandler(OfflineSubmitterImpl.this.getContext(), OfflineSubmitterImpl.this.getControl(), results, OfflineSubmitterImpl.this.getFormType() == FormView.Type.ADVANCED_LIST_CUSTOM_FORM);
                    submitResultsHandler.setShowMessages(false);
                    submitResultsHandler.setHandleListener(new FormSubmitResultsHandler.HandleListener() {
                        @Override
                        public void onHandled() {
                            // On success, either the chained step runs (finishing or queuing the
                            // other actions) or the submission ends here.
                            if (afterSubmitRunnable != null) {
                                afterSubmitRunnable.run();
                            } else {
                                OfflineSubmitterImpl.this.fireSubmissionFinished();
                                OfflineSubmitterImpl.this.doAfterSubmit();
                            }
                        }

                        @Override
                        public void onError() {
                            // The original record still holds the other actions: they are queued all the same.
                            if (afterSubmitRunnable != null && !OfflineSubmitterImpl.this.getFormSubmitRecord().getActions().getList().isEmpty()) {
                                afterSubmitRunnable.run();
                            } else {
                                OfflineSubmitterImpl.this.fireSubmissionError();
                            }
                        }
                    });
                    submitResultsHandler.handle(OfflineSubmitterImpl.this.getContext());
                }
            }.execute();
        }
    }

    private static class OnlineSubmitterImpl extends SubmitterImpl {

        public OnlineSubmitterImpl(Context context, SnappiiButton control, SFormValue formValue, FormView.Type formType) {
            super(context, control, formValue, formType);
        }

        @Override
        public void submit() {
            // The full record is saved to the outgoing store before the live submit starts.
            SubmitUtils.saveFormToOutgoing(getContext(), getFormSubmitRecord());
            runSubmitTaskOnline(getFormSubmitRecord());
        }

        private void runSubmitTaskOnline(FormSubmitTaskRecord formSubmitTaskRecord) {
            runSubmitTaskOnline(formSubmitTaskRecord, true);
        }

        /**
         * When doAfterSubmit is false, a successful run fires only onSubmissionFinished. The
         * one-argument overload always passes true.
         */
        protected void runSubmitTaskOnline(FormSubmitTaskRecord formSubmitTaskRecord, final boolean doAfterSubmit) {
            SharedReportListener reportListener = null;
            final SnappiiButton control = getControl();
            SFormValue formValue = getFormValue();
            // A VisibleReportListener is built only for universal or PDF form controls. Other
            // controls submit with a null report listener.
            if (control instanceof UniversalFormControl) {
                reportListener = new VisibleReportListener(getContext(), (UniversalFormControl) control, formValue);
            } else if (PdfFormControl.isPdfFormControl(control)) {
                reportListener = new VisibleReportListener(getContext(), PdfFormControl.getPdfControl(control), formValue);
            }

            new AsyncFormSubmit(getContext(), formSubmitTaskRecord, false, reportListener) {
                @Override
                public void onFormSubmitted(List<ActionResult> results) {
                    FormSubmitResultsHandler submitResultsHandler = new FormSubmitResultsHandler(OnlineSubmitterImpl.this.getContext(), control, results, OnlineSubmitterImpl.this.getFormType() == FormView.Type.ADVANCED_LIST_CUSTOM_FORM);
                    // Unlike the offline datasource path, result messages follow the control's
                    // show-messages setting.
                    submitResultsHandler.setShowMessages(OnlineSubmitterImpl.this.isShowMessages());
                    submitResultsHandler.setHandleListener(new FormSubmitResultsHandler.HandleListener() {
                        @Override
                        public void onHandled() {
                            OnlineSubmitterImpl.this.fireSubmissionFinished();
                            if (doAfterSubmit) {
                                OnlineSubmitterImpl.this.doAfterSubmit();
                            }
                        }

                        @Override
                        public void onError() {
                            // On error, only the finished callback fires, and doAfterSubmit is
                            // skipped regardless of the flag.
                            OnlineSubmitterImpl.this.fireSubmissionError();
                        }
                    });
                    submitResultsHandler.handle(OnlineSubmitterImpl.this.getContext());
                }
            }.execute();
        }
    }


}
