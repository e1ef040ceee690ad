/*
 * Submits a filled-in form in the background. It runs the form's configured actions (login,
 * sign-up, email report, data source write or custom command, plain HTTP request) and returns one
 * ActionResult per action it actually attempted. The constructor resolves the form's control and
 * its message settings. onPreExecute loads config and shows a dialog, and doInBackground must run
 * after it because several helpers read config. doInBackground first uploads local files and
 * submits PDF forms, then runs the actions, removes the successful ones from the task record and
 * saves the record. onPostExecute dismisses the dialog, hands collected share reports to the
 * listener and calls the onFormSubmitted hook.
 */
package com.solrafen.snappii.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.gson.JsonArray;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.ContentType;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.HasFieldId;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceAddResult;
import com.solrafen.snappii.database.DataSourceCustomCommandResult;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.FormSubmitTaskHelper;
import com.solrafen.snappii.database.FormSubmitTaskRecord;
import com.solrafen.snappii.database.JsonResponseParser;
import com.solrafen.snappii.database.RemoveDataQuery;
import com.solrafen.snappii.database.relationship.Relationship;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.SHttpException;
import com.solrafen.snappii.network.UploadProgressListener;
import com.solrafen.snappii.network.transferobjects.LoginValue;
import com.solrafen.snappii.network.transferobjects.SignUpValue;
import com.solrafen.snappii.ui.LoginResponseHandler;
import com.solrafen.snappii.ui.listeners.SharedReportListener;
import com.solrafen.snappii.ui.view.CustomProgressDialog;
import com.solrafen.snappii.ui.view.FormAction;
import com.solrafen.snappii.ui.view.FullScreenProgressDialog;
import com.solrafen.snappii.ui.view.PDFForms.FieldType;
import com.solrafen.snappii.ui.view.PDFForms.PdfField;
import com.solrafen.snappii.ui.view.RadioInputManager;
import com.solrafen.snappii.ui.view.SAudioValue;
import com.solrafen.snappii.ui.view.SCodeValue;
import com.solrafen.snappii.ui.view.SDocumentValue;
import com.solrafen.snappii.ui.view.SFileValue;
import com.solrafen.snappii.ui.view.SFormValue;
import com.solrafen.snappii.ui.view.SImageValue;
import com.solrafen.snappii.ui.view.SLocationValue;
import com.solrafen.snappii.ui.view.SPdfFormValue;
import com.solrafen.snappii.ui.view.SRadioInputValue;
import com.solrafen.snappii.ui.view.STableInputValue;
import com.solrafen.snappii.ui.view.STableSelectionValue;
import com.solrafen.snappii.ui.view.STableValueBase;
import com.solrafen.snappii.ui.view.SValue;
import com.solrafen.snappii.ui.view.SVideoValue;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Boolean parameter decides whether data source actions still run while offline; it defaults
 * to true when no argument is given.
 */
public class AsyncFormSubmit extends AsyncTask<Boolean, Void, List<ActionResult>> {

    public static final String TAG = AsyncFormSubmit.class.getSimpleName();

    /**
     * Holds the form value, the pending action list and the finished flag; its state is written
     * back to the database at the end of doInBackground.
     */
    private FormSubmitTaskRecord submitTaskRecord;
    private final SFormValue form;
    /**
     * Stays null until onPreExecute runs, so the data source lookups in doInBackground depend on
     * that order.
     */
    private Config config;
    private final SnappiiButton formControl;
    private final Context context;

    /**
     * Filled during background work by PDF form submission and email actions, and read on the UI
     * thread in onPostExecute.
     */
    private List<SharedReport> reports = new ArrayList<SharedReport>();

    private CustomProgressDialog progressDialog;

    /**
     * True unless a constructor with an explicit quiet flag is used, so the two-argument
     * constructor never shows any dialog.
     */
    private boolean isQuiet = true;
    private boolean isShowMessages = false;

    private SharedReportListener sharedReportListener = null;

    /**
     * Text shown in the progress dialog once file preparation is done.
     */
    private String progressMessage;

    /**
     * Used instead of progressDialog when the submit is not quiet but the control turns messages
     * off.
     */
    private FullScreenProgressDialog fullScreenProgressDialog;

    /**
     * Created per task in the constructor and destroyed in onPostExecute, so an instance cannot be
     * executed again after it finishes.
     */
    private final NewSnappiiRequestor requestor;

    public AsyncFormSubmit(Context context, FormSubmitTaskRecord formSubmitTaskRecord) {
        super();
        submitTaskRecord = formSubmitTaskRecord;
        form = formSubmitTaskRecord.getFormValue();
        String formValueControlId = form.getControlId();
        // A PDF form control is swapped for the PDF control it wraps, so the message flag and the
        // start text are read from the control that holds those settings.
        SnappiiButton control = SnappiiApplication.getConfig().getControlById(formValueControlId);

        if (PdfFormControl.isPdfFormControl(control)) {
            control = PdfFormControl.getPdfControl(control);
        }
        isShowMessages = isShowMessages(control);

        // A custom start message is used only for a UniversalFormControl with non-blank text;
        // every other case falls back to the localized waitForSubmit string.
        if (control instanceof UniversalFormControl && StringUtils.isNotBlank(((UniversalFormControl) control).getSubmitStartedMessage())) {
            progressMessage = ((UniversalFormControl) control).getSubmitStartedMessage();
        } else {
            progressMessage = Utils.getLocalString("waitForSubmit");
        }
        formControl = control;
        this.context = context;
        requestor = new NewSnappiiRequestor(context);

    }

    private static String uploadIfNeeded(
            NewSnappiiRequestor requestor,
            String path,
            String controlId,
            ContentType contentType,
            UploadProgressListener uploadProgressListener
    ) throws IOException {
        String newPath = path;
        if (StringUtils.isNotEmpty(newPath) && !newPath.startsWith("http")) {
            // Only the value passed to the uploader is reduced to a file-system path; the http
            // check above was already made on the original string.
            if (path.startsWith("file:")) {
                path = Uri.parse(path).getPath();
            }
            newPath = requestor.uploadFile(path, controlId, contentType, uploadProgressListener);
        }
        return newPath;
    }

    /**
     * Prepares a form for sending. It uploads file values when asked, replaces radio inputs by
     * their group values, and submits each non-empty PDF form value to the server. After that, the
     * value's path holds the returned URL and any share reports are added to reports. A server
     * error on a PDF submit is thrown, which aborts the whole submission in doInBackground.
     */
    public static void prepareFormValue(
            NewSnappiiRequestor requestor,
            SFormValue formValue,
            boolean needUploadFiles,
            List<SharedReport> reports,
            UploadProgressListener uploadProgressListener
    ) throws Exception {
        List<SValue> values = formValue.getValues();
        // When offline nothing is prepared: files keep their local paths and PDF values are not
        // submitted, yet the caller still goes on to run the actions.
        if (!Utils.isConnected()) {
            return;
        }
        if (needUploadFiles) {
            uploadFiles(requestor, values, uploadProgressListener);
        }
        // Radio cleanup runs even when no upload is requested, so every submission path sees group
        // values instead of individual radio values.
        removeRadioInputValue(formValue);
        for (SValue value : values) {
            if (!(value instanceof SPdfFormValue) || value.isEmpty() || StringUtils.isBlank(((SPdfFormValue) value).getPath())) {
                continue;
            }

            // The reluctant group takes the shortest text between markers, so "a %%file:/x.jpg%% b
            // %%/y.png%%" yields two separate paths. Each path is uploaded as an image and
            // replaced in the text by the returned value, and the %% markers are dropped.
            Pattern p = Pattern.compile("%%(.*?)%%");
            SPdfFormValue pdfFormValue = (SPdfFormValue) value;
            JsonArray data = new JsonArray();
            for (PdfField pdfField : pdfFormValue.getPdfFormFields()) {
                // Only static text, text and text-image fields are scanned for placeholders, but
                // every field, changed or not, is serialized into the data array.
                if (pdfField.itemType == FieldType.STATIC_TEXT || pdfField.itemType == FieldType.TEXT || pdfField.itemType == FieldType.TEXT_IMAGE) {
                    String fieldText = pdfField.value;
                    Matcher matcher = p.matcher(fieldText);
                    StringBuffer sb = new StringBuffer();
                    while (matcher.find()) {
                        String group = matcher.group(1);
                        String replacement = uploadIfNeeded(requestor, group, pdfFormValue.getControlId(), ContentType.IMAGE, uploadProgressListener);
                        matcher.appendReplacement(sb, replacement);
                    }
                    matcher.appendTail(sb);
                    pdfField.value = sb.toString();
                }
                data.add(pdfField.toJson());
            }
            // The PDF template itself is uploaded only when its path is still local, using the
            // same http rule as uploadIfNeeded.
            if (needToUploadFile(pdfFormValue.getPath())) {
                String newPath = uploadIfNeeded(requestor, pdfFormValue.getPath(), pdfFormValue.getControlId(), ContentType.PDF_REPORT, uploadProgressListener);
                pdfFormValue.setPath(newPath);
            }
            String pdfControlId = pdfFormValue.getControlId();
            // The control id is sent blank when the value's control is not a PdfFormControl.
            if (!(SnappiiApplication.getConfig().getControlById(pdfFormValue.getControlId()) instanceof PdfFormControl)) {
                pdfControlId = "";
            }
            NewSnappiiRequestor.SyncCallResult callResult = requestor.submitPdfForm(pdfControlId, pdfFormValue.getPath(), data, null);
            // The exception carried by the call result is rethrown; an SHttpException is turned
            // into a ServerErrorActionResult by doInBackground.
            if (callResult.hasError()) {
                throw callResult.exception;
            }
            String url = JsonResponseParser.parseUrlFromPdfSubmitResult(callResult.validResponse);
            pdfFormValue.setPath(url);
            SnappiiButton button = SnappiiApplication.getConfig().getControlById(pdfFormValue.getControlId());
            boolean isPdfControl = button instanceof PdfFormControl;
            // Share reports are taken only for real PdfFormControls, and each is tagged with the
            // control id so the listener can tell which form produced it.
            if (isPdfControl) {
                List<SharedReport> pdfFormReports = JsonResponseParser.parseShareReportResponse(callResult.validResponse);
                for (SharedReport pdfReport : pdfFormReports) {
                    pdfReport.formId = pdfFormValue.getControlId();
                }
                reports.addAll(pdfFormReports);
            }
        }
    }

    /**
     * Walks the values recursively. Each non-empty file value is uploaded with a content type
     * chosen by its value class, and a video's thumbnail is uploaded as an image. Rows of table
     * input values are descended into, while other value kinds, table selections included, are
     * not.
     */
    private static void uploadFiles(NewSnappiiRequestor requestor, Collection<SValue> values, UploadProgressListener uploadProgressListener) throws IOException {
        for (SValue value : values) {
            if (value instanceof SFileValue && !value.isEmpty()) {
                SFileValue fileValue = (SFileValue) value;
                String path = fileValue.getPath();
                ContentType contentType = getContentTypeForValue(fileValue);
                String url = uploadIfNeeded(requestor, path, fileValue.getControlId(), contentType, uploadProgressListener);
                fileValue.setPath(url);
            }

            if (value instanceof SVideoValue) {
                SVideoValue videoValue = (SVideoValue) value;
                if (StringUtils.isNotEmpty(videoValue.getThumbnail())) {
                    String thumbUrl = uploadIfNeeded(requestor, videoValue.getThumbnail(), videoValue.getControlId(), ContentType.IMAGE, uploadProgressListener);
                    videoValue.setThumbnail(thumbUrl);
                }
            }
            if (value instanceof STableInputValue) {
                List<SFormValue> rows = ((STableInputValue) value).getRows();
                for (SFormValue subForm : rows) {
                    uploadFiles(requestor, subForm.getValues(), uploadProgressListener);
                }
            }
        }
    }

    private static boolean needToUploadFile(String path) {
        // Uses the same local-path rule as uploadIfNeeded: non-empty and not starting with "http".
        return StringUtils.isNotEmpty(path) && !path.startsWith("http");

    }

    /**
     * Checks image, audio, video, then document, and returns UNKNOWN for any other file value.
     */
    private static ContentType getContentTypeForValue(SFileValue fileValue) {
        if (fileValue instanceof SImageValue) {
            return ContentType.IMAGE;
        } else if (fileValue instanceof SAudioValue) {
            return ContentType.AUDIO;
        } else if (fileValue instanceof SVideoValue) {
            return ContentType.VIDEO;
        } else if (fileValue instanceof SDocumentValue) {
            return ContentType.PDF_REPORT;
        }
        return ContentType.UNKNOWN;
    }

    /**
     * The group values are computed first, and only then are the individual radio values removed
     * at this level. Rows of both table kinds (STableValueBase) are handled recursively, each row
     * getting its own group update. Removal happens after the loop, because removing from the list
     * while iterating it would throw ConcurrentModificationException.
     */
    private static void removeRadioInputValue(SFormValue formValue) {
        List<SValue> removeValues = new ArrayList<SValue>();
        RadioInputManager.updateGroupsValue(formValue);
        for (SValue value : formValue.getValues()) {
            if (value instanceof SRadioInputValue) {
                removeValues.add(value);
            }
            if (value instanceof STableValueBase) {
                STableValueBase tbValue = (STableValueBase) value;
                for (SFormValue row : tbValue.getRows()) {
                    removeRadioInputValue(row);
                }
            }
        }
        formValue.getValues().removeAll(removeValues);
    }

    /**
     * The listener is kept only in this constructor; without it processReports returns early and
     * reports are never delivered.
     */
    public AsyncFormSubmit(Context context, FormSubmitTaskRecord formSubmitTaskRecord, boolean isQuietSubmit, SharedReportListener sharedReportListener) {
        this(context, formSubmitTaskRecord, isQuietSubmit);
        this.sharedReportListener = sharedReportListener;
    }

    public AsyncFormSubmit(Context context, FormSubmitTaskRecord formSubmitTaskRecord, boolean isQuietSubmit) {
        this(context, formSubmitTaskRecord);

        isQuiet = isQuietSubmit;
    }

    /**
     * Controls that are neither universal forms nor PDF forms default to showing messages.
     */
    private boolean isShowMessages(SnappiiButton control) {
        boolean isShowMessages = true;

        if (control instanceof UniversalFormControl) {
            UniversalFormControl formControl = (UniversalFormControl) control;

            isShowMessages = formControl.isShowMessages();

        } else if (PdfFormControl.isPdfFormControl(control)) {
            PdfFormControl formControl = PdfFormControl.getPdfControl(control);
            isShowMessages = formControl.isShowMessages();
        }
        return isShowMessages;
    }

    @Override
    protected List<ActionResult> doInBackground(Boolean... params) {
        // With no argument, data source actions run even when offline.
        final boolean isExecuteAction = params.length > 0 ? params[0] : true;
        List<ActionResult> actionResultList = new ArrayList<ActionResult>();
        try {
            // If preparation fails, a single failed result is returned at once: no action runs and
            // the task record is not saved.
            prepareFormValue(formControl, form);
        } catch (SHttpException sEx) {
            Log.e(TAG, sEx.getMessage(), sEx);
            ServerErrorActionResult actionResult = new ServerErrorActionResult(sEx);
            actionResultList.add(actionResult);
            return actionResultList;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            ActionResult result = new ActionResult();
            result.setSuccess(false);
            actionResultList.add(result);
            return actionResultList;
        }
        // The dialog is updated only when it was created as a progress dialog in onPreExecute;
        // this also resets it to the indeterminate state after any upload progress.
        boolean isShowUi = !isQuiet && isShowMessages; //show ui elements only if enabled
        if (isShowUi) {
            updateProgressDialog(progressMessage, true);
        }
        List<FormAction> actions = submitTaskRecord.getActions().getList();
        // A record with no actions is marked finished right away, but only while online.
        markTaskFinishedIfListEmpty(actions);
        // Login and sign-up actions are moved ahead of all others, and Collections.sort is stable,
        // so other actions keep their order. For example [email, submitLogin, serverRequest]
        // becomes [submitLogin, email, serverRequest]. A failed authentication can then stop the
        // rest before anything else is sent.
        Collections.sort(actions, new Comparator<FormAction>() {
            @Override
            public int compare(FormAction lhs, FormAction rhs) {
                boolean lhsIsAuth = "submitLogin".equals(lhs.getActionType()) || "submitSignUp".equals(lhs.getActionType());
                boolean rhsIsAuth = "submitLogin".equals(rhs.getActionType()) || "submitSignUp".equals(rhs.getActionType());
                if (lhsIsAuth == rhsIsAuth) return 0;
                return lhsIsAuth ? -1 : 1;
            }
        });
        List<FormAction> successActions = new ArrayList<FormAction>();
        // Only a UniversalFormControl runs the action list. An AdvancedControl writes once to its
        // own data source, and any other control yields an empty result list.
        if (formControl instanceof UniversalFormControl) {
            actionLoop:
            for (FormAction action : actions) {
                String actionType = action.getActionType();
                ActionResult actionResult;


                /**
                 * check what action type of form and send to correct handler
                 */
                if ("submitLogin".equals(actionType)) {
                    // Offline, the login is skipped without a result and stays in the pending
                    // list.
                    if (!Utils.isConnected()) {
                        continue;
                    }
                    actionResult = sendToLogin(action, form);
                    // The record is marked finished after any login attempt, and on failure the
                    // loop stops, so later actions are neither run nor retried by this record.
                    submitTaskRecord.setFinished(true);
                    actionResultList.add(actionResult);
                    if (actionResult.isSuccess()) {
                        successActions.add(action);
                    } else {
                        submitTaskRecord.setFinished(true);
                        break actionLoop;
                    }
                } else if ("submitSignUp".equals(actionType)) {
                    if (!Utils.isConnected()) {
                        continue;
                    }
                    actionResult = sendToSignUp(action, form);
                    submitTaskRecord.setFinished(true);
                    actionResultList.add(actionResult);
                    if (actionResult.isSuccess()) {
                        successActions.add(action);
                    } else {
                        submitTaskRecord.setFinished(true);
                        break actionLoop;
                    }
                } else if ("email".equals(actionType)) {
                    // Offline, the email action is skipped silently and adds no result.
                    if (Utils.isConnected()) {
                        actionResult = sendToEmail(action, form, submitTaskRecord.getUserChosenReportType());
                        if (actionResult.isSuccess()) {
                            successActions.add(action);
                        }
                        actionResultList.add(actionResult);
                    }
                } else if ("submitByDatasource".equals(actionType)) {
                    // The action is skipped only when both offline and isExecuteAction is false.
                    // With the default true it runs offline as well, for example against a local
                    // data source.
                    if (!(Utils.isConnected() || isExecuteAction)) {
                        continue;
                    }
                    // Command mode takes precedence over multiple adding; a plain single write is
                    // the fallback.
                    if (action.isUseCommandMode()) {
                        actionResult = sendCustomCommand(action, form);

                    } else if (action.isMultipleAdding()) {
                        actionResult = sendMultipleToDatasource(action.getDataSourceId());

                    } else {
                        actionResult = sendToDatasource(action.getDataSourceId());
                    }

                    if (actionResult.isSuccess()) {
                        successActions.add(action);
                    }
                    actionResultList.add(actionResult);

                } else if ("serverRequest".equals(actionType)) {
                    // Offline, the HTTP request is skipped and stays pending without a result.
                    if (Utils.isConnected()) {
                        actionResult = sendToServer(action, form);

                        if (actionResult.isSuccess()) {
                            successActions.add(action);
                        }
                        actionResultList.add(actionResult);
                    }
                } else {
                    // An unknown action type is logged and skipped; it stays in the record.
                    Log.e(TAG, "Unsupported action type: " + actionType);
                }
            }
            // Failed and skipped actions remain in the list that is saved below.
            // markTaskFinishedIfListEmpty only ever sets the flag, so a flag set by an
            // authentication attempt stays set.
            actions.removeAll(successActions);
            markTaskFinishedIfListEmpty(actions);
        } else if (formControl instanceof AdvancedControl) {
            Log.d(TAG, formControl.toString());
            AdvancedControl ac = (AdvancedControl) formControl;
            ActionResult actionResult = sendToDatasource(ac.getDataSourceId());
            if (actionResult.isSuccess()) {
                submitTaskRecord.setFinished(true);
            }
            actionResultList.add(actionResult);
        }
        // Runs whether the loop completed or stopped at a failed login, so the saved record
        // reflects the actions removed so far.
        updateFormSubmissionInfo(); //store the task record state in the database
        Log.d(TAG, "Form processed");
        return actionResultList;
    }

    /**
     * Sets finished only while online and never clears it, so an empty list processed offline
     * leaves the record unfinished.
     */
    private void markTaskFinishedIfListEmpty(List<FormAction> actions) {
        if (actions.isEmpty()) {
            if (Utils.isConnected()) {
                submitTaskRecord.setFinished(true);
            }
        }
    }

    /**
     * Reads config through needToUploadFiles, so it must run after onPreExecute has loaded it.
     */
    private void prepareFormValue(SnappiiButton formControl, SFormValue form) throws Exception {
        boolean uploadFiles = needToUploadFiles(formControl);
        prepareFormValue(requestor, form, uploadFiles, reports, getUploadProgressListener());
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
        config = SnappiiApplication.getConfig();
        try {
            if (!isQuiet) {
                if (isShowMessages) {
                    // Which dialog appears depends on isShowMessages; onPostExecute dismisses by
                    // the same test.
                    progressDialog = CustomProgressDialog.show((Activity) context, progressMessage, true);
                } else {
                    fullScreenProgressDialog = FullScreenProgressDialog.show(((Activity) context));
                }

            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }


    }

    @Override
    protected void onPostExecute(List<ActionResult> actionResults) {
        requestor.destroy();
        try {
            if (!isQuiet) {
                if (isShowMessages) {
                    progressDialog.dismiss();
                } else {
                    fullScreenProgressDialog.dismiss();
                }

            }

            processReports();
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }

        onFormSubmitted(actionResults);

    }

    /**
     * The listener is called only when one was supplied and at least one report was collected.
     */
    private void processReports() {
        if (sharedReportListener == null) return;
        if (reports.isEmpty()) return;
        sharedReportListener.shareReportReceived(reports);
    }

    /**
     * Empty hook called on the UI thread with the results; subclasses override it to react to the
     * submission.
     */
    public void onFormSubmitted(List<ActionResult> actionResults) {

    }

    /**
     * Uploads are needed when an AdvancedControl targets a remote data source, when any action is
     * not a data source write, or when any data source write targets a remote source. For example
     * a form whose only action writes to a local data source keeps local file paths in the stored
     * record.
     */
    private boolean needToUploadFiles(SnappiiButton formControl) {
        boolean uploadFiles = false;
        if (formControl instanceof AdvancedControl) {
            AdvancedControl ac = (AdvancedControl) formControl;
            DataSource dataSource = config.getDataSourceById(ac.getDataSourceId());
            if (dataSource != null && dataSource.isRemote()) {
                uploadFiles = true;
            }
        }
        List<FormAction> actions = submitTaskRecord.getActions().getList();
        for (FormAction action : actions) {
            DataSource dataSource = config.getDataSourceById(action.getDataSourceId());
            if (!action.getActionType().equals("submitByDatasource") || (dataSource != null && dataSource.isRemote())) {
                uploadFiles = true;
                break;
            }

        }
        return uploadFiles;
    }

    /**
     * The helper is closed in finally, and a failed update is only logged, so the result list is
     * still returned.
     */
    private void updateFormSubmissionInfo() {
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context);
        try {
            helper.update(submitTaskRecord);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            helper.close();
        }
    }

    /**
     * Builds request parameters in one of two formats and sends them by GET or POST. Success means
     * only that a non-null response came back, whatever its content. The response text and its
     * configured type are stored on the result for the caller to handle.
     */
    private ActionResult sendToServer(FormAction action, SFormValue form) {
        ActionResult result = new ActionResult();
        String url = action.getUrl();
        String responseType = action.getResponseType();
        String format = action.getParametersFormat();
        NewSnappiiRequestor.RequestParams params = new NewSnappiiRequestor.RequestParams();
        String response = null;

        // In JSON format every value is serialized into one array sent under the single parameter
        // "data"; values that fail to serialize are left out.
        if ("JSON".equals(format)) {
            Collection<SValue> sValues = form.getValues();
            JSONArray jsonArray = new JSONArray();
            for (SValue value : sValues) {
                try {
                    jsonArray.put(value.toJson());
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }
            params.add("data", jsonArray.toString());

        } else {
            // Otherwise only values whose control is a FormInput become parameters, and an
            // exception on one value skips just that value.
            Collection<SValue> sValues = form.getValues();
            for (SValue value : sValues) {
                try {
                    SnappiiButton control = config.getControlById(value.getControlId());
                    if (control instanceof FormInput) {
                        if (control instanceof LocationInput) {
                            if (value instanceof SLocationValue) {
                                SLocationValue locationValue = (SLocationValue) value;
                                LocationInput locationInput = (LocationInput) control;
                                String addressParamName = locationInput.getAddressParameterName();
                                if (StringUtils.isNotBlank(addressParamName)) {
                                    // Reverse geocoding failures are caught separately, so a
                                    // missing address does not drop the latitude and longitude
                                    // parameters.
                                    try {
                                        Address address = LocationUtils.getAddressByLocation(locationValue.getLatitude(), locationValue.getLongitude());
                                        params.add(addressParamName, LocationUtils.addressToString(address));
                                    } catch (Exception ex) {
                                        Log.e(TAG, ex.getMessage(), ex);
                                    }
                                }

                                String latitudeParamName = locationInput.getLatitudeParameterName();
                                if (StringUtils.isNotBlank(latitudeParamName)) {
                                    params.add(latitudeParamName, locationValue.getLatitude());
                                }

                                String longitudeParamName = locationInput.getLongitudeParameterName();
                                if (StringUtils.isNotBlank(longitudeParamName)) {
                                    params.add(longitudeParamName, locationValue.getLongitude());
                                }

                                // The map image path is sent only when the control asks for it and
                                // names a parameter.
                                if (locationInput.isIncludeMapImage()) {
                                    String mapImageParamName = locationInput.getMapImageParameterName();
                                    if (StringUtils.isNotBlank(mapImageParamName)) {
                                        params.add(mapImageParamName, locationValue.getPath());
                                    }
                                }

                            }
                        } else if (control instanceof CodeInput) {
                            if (value instanceof SCodeValue) {
                                CodeInput codeInput = (CodeInput) control;
                                SCodeValue codeValue = (SCodeValue) value;

                                String codeImageParamName = codeInput.getParameterImageName();
                                if (StringUtils.isNotBlank(codeImageParamName)) {
                                    params.add(codeImageParamName, codeValue.getPath());
                                }
                            }
                        }
                        // This runs after the type-specific branches, so location and code inputs
                        // also send their general string value under their own parameter name.
                        String parameterName = ((FormInput) control).getParameterName();
                        String valueStr = value.toString();
                        if (StringUtils.isNotBlank(parameterName) && valueStr != null) {
                            params.add(parameterName, valueStr);
                        }
                    }

                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }

        }
        String methodType = action.getMethodType();
        try {
            // A method type other than GET or POST sends nothing, so the response stays null and
            // the result fails.
            if ("GET".equals(methodType)) {
                response = requestor.doGetRequest(url, params, null);
            } else if ("POST".equals(methodType)) {
                response = requestor.doPostRequest(url, params, null);
            }
        } catch (Exception ex) {
            Log.e(TAG, "on sendToServer", ex);
        }
        result.setResult(response);
        result.setResponseType(responseType);
        boolean success = response != null;
        result.setSuccess(success);

        return result;
    }

    /**
     * Finds the parent data source from the form item's parent, or from the item itself, and
     * submits through their shared relationship. Any exception falls back to a plain write without
     * relation fields. That covers a form with no data source item, and also a null relationship,
     * which makes callSubmit throw. The relationship is null when the two sources are the same,
     * for example when editing an item of source 5 and submitting back to source 5.
     */
    private ActionResult sendToDatasource(int dataSourceId) {
        ActionResult result;
        try {
            DataSource ds = config.getDataSourceById(dataSourceId);
            DatasourceItem parentDatasourceItem = form.getDatasourceItem().getParentItem();
            Integer parentDataSourceId;
            if (parentDatasourceItem != null) {
                parentDataSourceId = parentDatasourceItem.getDataSourceId();
            } else {
                parentDataSourceId = form.getDatasourceItem().getDataSourceId();
            }
            DataSource parentDataSource = config.getDataSourceById(parentDataSourceId);
            Relationship relationship = getCommonRelationship(parentDataSource, ds);


            result = callSubmit(relationship, ds, form);


        } catch (Exception e) {
            Log.e(TAG, "unable submit to child. Start submit without parent");
            result = sendToDatasource(dataSourceId, form, null, null, null);
        }
        return result;

    }

    private ActionResult sendMultipleToDatasource(int dataSourceId) {
        ActionResult result = new ActionResult();
        result.setSuccess(false);

        try {
            // Multiple adding works only in form mode 1; any other mode throws straight into the
            // failure path.
            if (form.getMode() != 1) {
                throw new Exception();
            }
            // Rows of every table input on the form are pooled and submitted one by one.
            List<SFormValue> formValues = new ArrayList<SFormValue>();
            DataSource ds = config.getDataSourceById(dataSourceId);
            // adding all records from table_input controls to list
            for (SValue formItem : form.getValues()) {
                if (formItem instanceof STableInputValue) {
                    formValues.addAll(((STableInputValue) formItem).getRows());
                }
            }

            for (SFormValue value : formValues) {
                DatasourceItem parentDatasourceItem = value.getDatasourceItem().getParentItem();
                Integer parentDataSourceId;
                if (parentDatasourceItem != null) {
                    parentDataSourceId = parentDatasourceItem.getDataSourceId();
                } else {
                    parentDataSourceId = value.getDatasourceItem().getDataSourceId();
                }
                DataSource parentDataSource = config.getDataSourceById(parentDataSourceId);
                Relationship relation = getCommonRelationship(parentDataSource, ds);

                // The returned result is that of the last row only. For example three rows where
                // only the last succeeds report success, and an empty pool reports failure.
                if (relation != null) {
                    result = callSubmit(relation, ds, value);
                } else {
                    result = sendToDatasource(dataSourceId, value, null, null, null);
                }
            }
        } catch (Exception e) {
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * Central write path. It builds the field map from the form, adds inherited and relation
     * values, and fills missing parent id fields. It then adds or updates the record and refreshes
     * the form's data source item from the written values. On success it submits table rows to
     * their child data sources.
     */
    private ActionResult sendToDatasource(int dataSourceId, SFormValue form, String relatedFieldId, String relatedFieldValue, Map<String, String> childIdFieldValues) {
        Log.d(TAG, "Submit to datasource:" + form.toString());
        ActionResult result = new ActionResult();

        DatasourceItem parentDatasourceItem = null;
        DatasourceItem datasourceItem = form.getDatasourceItem();
        if (datasourceItem != null) {
            parentDatasourceItem = datasourceItem.getParentItem();
        }

        DataSource ds = config.getDataSourceById(dataSourceId);
        //copy of the form values, also used later for table values
        Collection<SValue> formValues = new LinkedList<SValue>();
        formValues.addAll(form.getValues());
        SnappiiButton parentControl = SnappiiApplication.getConfig().getControlById(form.getControlId());
        Map<String, String> dataSourceValues;
        // Table selection and PDF form controls map their values by their own rules; all other
        // forms map their values directly.
        if (parentControl instanceof TableSelectionControl) {
            dataSourceValues = DataSourceUtils.getDatasourceValuesFromTableSelection((TableSelectionControl) parentControl, formValues);
        } else if (PdfFormControl.isPdfFormControl(parentControl)) {
            PdfFormControl pdfFormControl = PdfFormControl.getPdfControl(parentControl);
            SPdfFormValue pdfFormValue = (SPdfFormValue) form.getValueByControlId(pdfFormControl.getControlId(), true);
            dataSourceValues = DataSourceUtils.getDatasourceValuesFromPdfForm(pdfFormControl, pdfFormValue);
        } else
            dataSourceValues = DataSourceUtils.getDatasourceValues(formValues);
        // Old child values contain only fields the form does not supply, so they add fields and do
        // not overwrite entered ones.
        if (childIdFieldValues != null)
            dataSourceValues.putAll(childIdFieldValues);

        if (ds != null && relatedFieldId != null && relatedFieldValue != null) {
            // The relation value is applied last, so it wins over any value from the form or the
            // old record.
            dataSourceValues.put(relatedFieldId, relatedFieldValue);
        }
        ArrayList<Relationship> relationships = ds.getRelationships();
        // One guid is generated per call and used for every parent id field that cannot be
        // resolved. If this source is the parent in two relationships through different unresolved
        // fields, both fields receive the same guid.
        String defaultValue = Utils.Guid();
        for (Relationship relationship : relationships) {
            int parentDsId = relationship.getParentDataSourceId();
            if (parentDsId == dataSourceId) {
                String parentIdField = relationship.getParentIdField();
                if (!dataSourceValues.containsKey(parentIdField)) {
                    String fieldValue = getFieldValueForChildDatasourceRelation(parentIdField, form, defaultValue, childIdFieldValues);
                    dataSourceValues.put(parentIdField, fieldValue);
                }
            }

        }
        try {
            DataSourceAddResult addResult;

            // A new record is added when there is no usable item: none, empty, belonging to
            // another data source, or without a primary key. Otherwise the existing record is
            // updated in place.
            if (datasourceItem == null || datasourceItem.isEmpty() || datasourceItem.getDataSourceId() != dataSourceId || StringUtils.isBlank(datasourceItem.getPrimaryKey())) {
                // The item is cleared before the add, so if the add fails the form no longer
                // points at a stale record.
                form.setDatasourceItem(null);
                DataSourceManager dm = DataSourceManager.getInstance();
                addResult = dm.add(ds.getId(), dataSourceValues);
                if (addResult.isSuccess()) {
                    //update form info for case of referencing to data source item
                    DatasourceItem item = new DatasourceItem();
                    for (Map.Entry<String, String> value : dataSourceValues.entrySet()) {
                        DataSourceUtils.fillDataSourceItem(ds, item, value.getKey(), value.getValue());
                    }
                    item.setDataSourceId(ds.getId());
                    // The parent link is kept so a later parent lookup through this item still
                    // works.
                    item.setParentItem(parentDatasourceItem);
                    form.setDatasourceItem(item);
                }
            } else {
                addResult = DataSourceManager.getInstance().update(datasourceItem.getDataSourceId(), datasourceItem.getPrimaryKey(), dataSourceValues);
                if (addResult.isSuccess()) {
                    DatasourceItem item = form.getDatasourceItem();
                    for (Map.Entry<String, String> value : dataSourceValues.entrySet()) {
                        DataSourceUtils.fillDataSourceItem(ds, item, value.getKey(), value.getValue());
                    }
                    form.setDatasourceItem(item);
                }
            }
            Log.d(TAG, addResult.toString());
            if (addResult.isSuccess()) {
                // Rows are grouped by their target data source, so two tables writing to source 7
                // become a single child submit with all their rows.
                Multimap<Integer, SFormValue> childTableSelectionDataSourceIdFormValues = ArrayListMultimap.create();
                Multimap<Integer, SFormValue> childTableInputDataSourceIdFormValues = ArrayListMultimap.create();

                for (SValue parentFormItemValue : formValues) {
                    SnappiiButton control = null;
                    if (parentFormItemValue instanceof STableSelectionValue) {
                        control = config.getControlById(parentFormItemValue.getControlId());
                        // The cast relies on each table value belonging to a control of the
                        // matching class; a mismatch throws and the write is reported as failed.
                        TableSelectionControl tableSelectionControl = (TableSelectionControl) control;
                        int submitDataSourceId = tableSelectionControl.getSubmitDataSourceId();
                        STableSelectionValue formValueTable = (STableSelectionValue) parentFormItemValue;
                        for (SFormValue childForm : formValueTable.getRows()) {
                            childTableSelectionDataSourceIdFormValues.put(submitDataSourceId, childForm);
                        }
                    } else if (parentFormItemValue instanceof STableInputValue) {
                        control = config.getControlById(parentFormItemValue.getControlId());
                        TableInput tableInputControl = (TableInput) control;
                        STableInputValue formValueTable = (STableInputValue) parentFormItemValue;
                        int submitDataSourceId = tableInputControl.getDataSourceId();
                        for (SFormValue childForm : formValueTable.getRows()) {
                            childTableInputDataSourceIdFormValues.put(submitDataSourceId, childForm);
                        }
                    }
                }
                // Table input children are processed first and their old children are removed
                // before rewriting; table selection children are only added.
                for (int childDsId : childTableInputDataSourceIdFormValues.keySet()) {
                    sendToChildDatasource(ds.getId(), dataSourceValues, childDsId, childTableInputDataSourceIdFormValues.get(childDsId), true, form.getMode());
                }
                for (int childDsId : childTableSelectionDataSourceIdFormValues.keySet()) {
                    sendToChildDatasource(ds.getId(), dataSourceValues, childDsId, childTableSelectionDataSourceIdFormValues.get(childDsId), false, form.getMode());
                }
            } else {
                Log.e(TAG, "Can`t add record to datasource: " + dataSourceId + " " + dataSourceValues.toString());
            }
            result.setSuccess(addResult.isSuccess());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            result.setSuccess(false);
            result.setResult(e.getMessage());
        }
        return result;

    }

    /**
     * Resolves the relationship between parent and child sources and reads the parent's key value
     * from the values just written, including a generated guid. When the two sources share no
     * relationship, the rows are skipped without error.
     */
    private void sendToChildDatasource(int parentDsId, Map<String, String> parentValues, int childDsId, Collection<SFormValue> childValues, boolean cleanChildren, int parentFormMode) throws Exception {
        DataSource childDs = config.getDataSourceById(childDsId);
        DataSource parentDs = config.getDataSourceById(parentDsId);
        Relationship relation = getCommonRelationship(parentDs, childDs);
        if (relation != null) {
            String parentIdField = relation.getParentIdField();
            String parentIdFieldValue = parentValues.get(parentIdField);
            // Removal uses the rows' current data source items, so it must happen before the loop
            // below resets them.
            if (cleanChildren) {
                removeChildren(relation, parentIdFieldValue, childValues);
            }
            for (SFormValue childFormValue : childValues) {
                Map<String, String> oldChildValues = null;
                //get old values only for edit mode
                if (cleanChildren && 2 == parentFormMode) {
                    oldChildValues = getOldChildValues(childFormValue.getDatasourceItem(), childFormValue.getValues());
                }
                //clean datasource item to reset internal primary key (_id)
                childFormValue.setDatasourceItem(DatasourceItem.createEmpty());
                callSubmit(relation, childDs, childFormValue, parentIdFieldValue, oldChildValues);
            }
        }
    }

    /**
     * Returns the stored values of visible fields that the form row does not supply. For example
     * an item with name, notes and a hidden field, edited by a row that only shows name, yields
     * just notes. It returns null for a missing or empty item, and skips fields unknown to the
     * data source.
     */
    private Map<String, String> getOldChildValues(DatasourceItem datasourceItem, List<SValue> childSValues) {
        Map<String, String> oldChildValues;
        if (datasourceItem != null && !datasourceItem.isEmpty()) {
            oldChildValues = new HashMap<String, String>();
            Map<String, String> newChildValues = DataSourceUtils.getDatasourceValues(childSValues);
            DataSource ds = config.getDataSourceById(datasourceItem.getDataSourceId());
            for (Map.Entry<String, String> entry : datasourceItem.getRawValues().entrySet()) {
                String id = entry.getKey();
                DataField field = ds.getFieldById(id);
                if (field != null && !field.isHidden()) {
                    if (!newChildValues.containsKey(id)) {
                        oldChildValues.put(id, entry.getValue());
                    }
                }
            }
        } else oldChildValues = null;
        return oldChildValues;
    }

    /**
     * Runs a server-side command on the action's data source. The form values are passed as
     * inputs, and the context comes from the form's item or, when that item is empty, from its
     * parent item; with no item the context is empty. Only IOException is caught here, and an
     * error message is returned only for the ERROR_CUSTOM code.
     */
    private ActionResult sendCustomCommand(FormAction action, SFormValue form) {
        ActionResult actionResult = new ActionResult();
        Map<String, String> inputs = DataSourceUtils.getValuesForCustomCommand(form.getValues());
        HashMap<String, String> dsValues = new HashMap<String, String>();
        actionResult.setSuccess(true);

        DatasourceItem datasourceItem = form.getDatasourceItem();
        if (datasourceItem != null) {
            if (!datasourceItem.isEmpty()) {
                dsValues.putAll(datasourceItem.getRawValues());
            } else {
                DatasourceItem parentDatasourceItem = datasourceItem.getParentItem();
                if (parentDatasourceItem != null && !parentDatasourceItem.isEmpty()) {
                    dsValues.putAll(parentDatasourceItem.getRawValues());
                }
            }
        }
        try {
            DataSourceCustomCommandResult commandResult = requestor.executeCustomListOperation(action.getCommand(), action.getDataSourceId(), dsValues, inputs);
            actionResult.setSuccess(commandResult.isSuccess());
            if (!actionResult.isSuccess() && commandResult.getErrorCode() == DataSourceUtils.ERROR_CUSTOM) {
                actionResult.setResult(commandResult.getErrorMessage());
            }
        } catch (IOException e) {
            actionResult.setSuccess(false);
            Log.e(TAG, "on sendCustomCommand", e);
        }
        return actionResult;
    }

    /**
     * Returns the parent's value for its primary key field, or null when the map lacks that field.
     */
    private String getPrimaryKeyValue(DataSource parentDs, Map<String, String> parentValues) {
        DataField keyField = parentDs.getPrimaryKeyField();
        String keyFieldId = keyField.getId();
        if (parentValues.containsKey(keyFieldId)) {
            return parentValues.get(keyFieldId);
        }
        return null;
    }

    /**
     * Resolves the parent id field value from the form's parent item (or a new guid) and submits with it.
     *
     * @throws Exception
     */
    private ActionResult callSubmit(Relationship relation, DataSource ds, SFormValue dataSourceData) throws Exception {
        // The parent value is looked up on the task's top-level form, even when dataSourceData is
        // a table row.
        String parentIdFieldValue = getFieldValueForParentDatasourceRelation(relation.getParentIdField(), form, Utils.Guid());
        return callSubmit(relation, ds, dataSourceData, parentIdFieldValue, null);
    }

    /**
     * For one-to-one and one-to-many, every child whose link field equals the parent value is
     * deleted. For many-to-many, the parent's junction rows are deleted, then the child records
     * whose link values appear on the rows' current items. Errors are only logged, so the submit
     * continues.
     */
    private void removeChildren(Relationship relation, String parentIdFieldValue, Collection<SFormValue> childValues) {
        try {
            String childIdField = relation.getChildIdField();
            int childDataSourceId = relation.getChildDataSourceId();
            switch (relation.getType()) {
                case ONE_TO_ONE:
                case ONE_TO_MANY:
                    DataSourceManager.getInstance().removeAll(childDataSourceId, childIdField, parentIdFieldValue);
                    break;
                case MANY_TO_MANY:
                    int junctionDataSourceId = relation.getJunctionTableId();
                    DataSourceManager.getInstance().removeAll(junctionDataSourceId, "currentId", parentIdFieldValue);
                    List<String> childIdFieldValues = new ArrayList<>();
                    for (SFormValue formValue : childValues) {
                        String value = formValue.getDatasourceItem().getRawValues().get(childIdField);
                        childIdFieldValues.add(value);
                    }
                    RemoveDataQuery query = RemoveDataQuery.createForValues(childDataSourceId, childIdField, childIdFieldValues);
                    DataSourceManager.getInstance().remove(query, null);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }


    /**
     * Many-to-many first inserts a junction row (currentId is the parent, relatedId is the child)
     * and writes the child only if that succeeds. Returns a failed result when the junction insert fails.
     */
    private ActionResult callSubmit(Relationship relation, DataSource ds, SFormValue dataSourceData, String parentIdFieldValue, Map<String, String> oldChildValues) throws Exception {

        ActionResult result = new ActionResult();
        switch (relation.getType()) {
            case ONE_TO_ONE:
            case ONE_TO_MANY:
                // One-to-one and one-to-many store the parent value directly in the child's link
                // field.
                String childIdField = relation.getChildIdField();
                result = sendToDatasource(ds.getId(), dataSourceData, childIdField, parentIdFieldValue, oldChildValues);
                break;
            case MANY_TO_MANY:
                int junctionTableId = relation.getJunctionTableId();
                String childIdField2 = relation.getChildIdField();
                String defaultChildIdFieldValue = Utils.Guid();
                // The child's link value comes from the row, its item, the item's parent or the
                // old values, or else a new guid. The same value goes into the junction row and
                // the child record, which keeps the two linked.
                String childIdFieldValue = getFieldValueForChildDatasourceRelation(childIdField2, dataSourceData, defaultChildIdFieldValue, oldChildValues);
                Map<String, String> junctionTableData = new HashMap<String, String>();
                junctionTableData.put("currentId", parentIdFieldValue);
                junctionTableData.put("relatedId", childIdFieldValue);

                DataSourceAddResult addResult = DataSourceManager.getInstance().add(junctionTableId, junctionTableData);

                if (addResult.isSuccess()) {
                    //relatedId inserted as successful - start insertion
                    result = sendToDatasource(ds.getId(), dataSourceData, childIdField2, childIdFieldValue, oldChildValues);
                } else {
                    Log.e(TAG, "Can`t add record to junction table: " + junctionTableId);
                }
                break;
        }
        return result;
    }

    /**
     * @param dataSourceParent parent data source
     * @param dataSourceChild  child data source
     * @return the relationship both data sources share, or null if there is none or they are the same
     */
    private Relationship getCommonRelationship(DataSource dataSourceParent,
                                               DataSource dataSourceChild) {
        // Identical sources have no common relationship. Otherwise the first relationship of the
        // parent whose id also appears among the child's relationships is returned, for example
        // parent [r1, r2] and child [r2] give r2.
        if (dataSourceParent.getId() == dataSourceChild.getId()) return null;
        Relationship result = null;
        ArrayList<Relationship> parentsRelationships = dataSourceParent
                .getRelationships();
        ArrayList<Relationship> childsRelationships = dataSourceChild
                .getRelationships();
        for (Relationship rel1 : parentsRelationships) {
            for (Relationship rel2 : childsRelationships) {
                if (rel1.getId().equals(rel2.getId())) {
                    return rel1;
                }
            }
        }
        return result;
    }

    /**
     * Sends the form for server-side reporting. A JSON response decides success and may carry
     * share reports, which are tagged with the form's control id. A non-JSON response, such as an
     * HTML error page, counts as failure and its raw text becomes the result. An exception fails
     * with its message.
     */
    private ActionResult sendToEmail(FormAction action, SFormValue form, FormSubmitTaskRecord.UserChosenReportType userChosenReportType) {
        Log.d(TAG, "Send to email: " + form.toString());

        ActionResult result = new ActionResult();
        try {
            String responseContent = requestor.submitForm(action, form, userChosenReportType, null);

            boolean success = false;
            boolean isJsonResponse = true;
            try {
                new JSONObject(responseContent);
            } catch (JSONException ex) {
                isJsonResponse = false;
            }
            if (isJsonResponse) {
                success = JsonResponseParser.isResultSuccess(responseContent);
                List<SharedReport> shareReports = JsonResponseParser.parseShareReportResponse(responseContent);
                for (SharedReport report : shareReports) {
                    report.formId = form.getControlId();
                }
                reports.addAll(shareReports);

            } else {
                result.setResult(responseContent);
            }
            result.setSuccess(success);
            if (!success) {
                Log.w(TAG, responseContent);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            result.setSuccess(false);
            result.setResult(ex.getMessage());
        }

        return result;
    }

    private ActionResult sendToLogin(FormAction action, SFormValue form) {
        Log.d(TAG, "Send to login: " + form.toString());

        ActionResult result;
        try {
            LoginValue loginValue = form.getLoginValue();
            String successLoginMessage = Utils.getLocalString("loginSuccessMessage", "Your login is successful.");
            // The success message is stored on the login value before the request, because
            // parseLoginResponse copies it into the result when login succeeds.
            loginValue.setSuccessMessage(successLoginMessage);
            NewSnappiiRequestor.SyncCallResult callResult = requestor.getUserLogin(loginValue.getEmail(), loginValue.getPassword(), SnappiiApplication.getConfig().getAppId(), null);

            result = parseLoginResponse(callResult, loginValue);
        } catch (Exception e) {
            Log.e(TAG, "sendToLogin", e);
            result = new ActionResult();
            result.setSuccess(false);
            result.setResult("Internal error");
        }
        return result;
    }

    /**
     * Shared by login and sign-up, since a SignUpValue is accepted as a LoginValue. The result
     * starts as failed and becomes successful only if the handler calls onLogin during
     * handleSyncLogin, because the result is returned as soon as that call ends.
     */
    private ActionResult parseLoginResponse(NewSnappiiRequestor.SyncCallResult callResult, final LoginValue loginValue) {

        final LoginSignupActionResult result = new LoginSignupActionResult(callResult);
        result.setEmail(loginValue.getEmail());
        result.setPassword(loginValue.getPassword());
        result.setSuccess(false);
        LoginResponseHandler handler = new LoginResponseHandler(context, loginValue.getEmail(), loginValue.getPassword(), new LoginListener() {
            @Override
            public void onLogin(UserLoginInfo info) {
                result.setSuccess(true);
                result.setResult(loginValue.getSuccessMessage());
            }

        }, false);
        handler.handleSyncLogin(callResult);

        return result;
    }

    /**
     * Same flow as sendToLogin with the sign-up request; any exception returns a failed "Internal
     * error" result.
     */
    private ActionResult sendToSignUp(FormAction action, SFormValue form) {
        Log.d(TAG, "Send to sign up: " + form.toString());
        ActionResult result;
        try {
            SignUpValue value = form.getSignUpValue();
            String successMessage = Utils.getLocalString("signupSuccessMessage", "You have successfully registered");
            value.setSuccessMessage(successMessage);
            NewSnappiiRequestor.SyncCallResult callResult = requestor.signupUser(
                    value.getEmail(),
                    value.getUserName(),
                    value.getPassword(),
                    value.getCompanyId(),
                    value.getCompany(),
                    value.getCompanySize(),
                    value.getPhoneNumber(),
                    value.getJobTitle(),
                    value.getMemberId(),
                    value.getCustom(),
                    null);
            result = parseLoginResponse(callResult, value);
        } catch (Exception e) {
            Log.e(TAG, "sendToSignUp", e);
            result = new ActionResult();
            result.setSuccess(false);
            result.setResult("Internal error");
        }
        return result;
    }


    /**
     * Uses the parent item's value for the field when the form has a parent item holding it, and
     * otherwise the supplied default, a fresh guid at the only call. relationFrom serves only the
     * debug log.
     */
    private String getFieldValueForParentDatasourceRelation(String parentIdField, SFormValue form, String defaultValue) {
        String result = null;
        String relationFrom = null;
        if (form.getDatasourceItem() != null && form.getDatasourceItem().getParentItem() != null) {
            relationFrom = "Data source";
            DatasourceItem item = form.getDatasourceItem().getParentItem();
            result = findValue(item, parentIdField);
        }
        if (result == null) {
            relationFrom = "Guid";
            result = defaultValue;
        }
        Log.d(TAG, "Relation: " + relationFrom + " : " + parentIdField + " : " + result);
        return result;
    }

    /**
     * Tries sources in a fixed order: the form's controls bound to the field, the form's own item,
     * that item's parent, the old child values, then the default. For example an edited row whose
     * link field is not on screen but is stored on its item takes the stored value instead of a
     * new guid.
     */
    private String getFieldValueForChildDatasourceRelation(String idField, SFormValue form, String defaultValue, Map<String, String> oldChildValues) {
        String relationFrom = "Form value";
        String result = findValue(form, idField);
        if (result == null) {
            relationFrom = "Data source item";
            DatasourceItem item = form.getDatasourceItem();
            result = findValue(item, idField);
        }
        if (result == null) {
            relationFrom = "Parent data source";
            DatasourceItem parentItem = null;
            DatasourceItem item = form.getDatasourceItem();
            if (item != null) {
                parentItem = item.getParentItem();
                result = findValue(parentItem, idField);
            }
        }
        if (result == null) {
            relationFrom = "Relation";
            result = findValue(oldChildValues, idField);
        }
        if (result == null) {
            relationFrom = "Guid";
            result = defaultValue;
        }
        Log.d(TAG, "Relation: " + relationFrom + " : " + idField + " : " + result);
        return result;
    }

    /**
     * Returns the string form of the first value whose control is bound to the field id, or null
     * when no control matches.
     */
    private String findValue(SFormValue form, String idField) {
        String result = null;
        for (SValue sValue : form.getValues()) {
            String controlId = sValue.getControlId();
            SnappiiButton btn = SnappiiApplication.getConfig().getControlById(controlId);
            if (btn instanceof HasFieldId) {
                HasFieldId control = (HasFieldId) btn;
                String fieldId = control.getFieldId();
                if (StringUtils.equals(fieldId, idField)) {
                    result = sValue.toString();
                    break;
                }
            }
        }
        return result;
    }

    private String findValue(Map<String, String> oldChildValues, String idField) {
        String result = null;
        // Returns null for a null map, an empty map or a missing key.
        if (oldChildValues != null && !oldChildValues.isEmpty() && oldChildValues.containsKey(idField)) {
            result = oldChildValues.get(idField);
        }
        return result;
    }

    /**
     * Looks up the item's values by field id and returns null when the item is null or lacks the
     * field.
     */
    private String findValue(DatasourceItem item, String idField) {
        String result = null;
        if (item != null) {
            Map<String, SValue> values = item.getValues();
            if (values.containsKey(idField)) {
                result = values.get(idField).toString();
            }
        }
        return result;
    }

    /**
     * Turns a file URI into a plain path and leaves any other string unchanged.
     */
    private String getLocalPath(String localPathOrUri) {
        if (localPathOrUri.startsWith("file:")) {
            return Uri.parse(localPathOrUri).getPath();
        }
        return localPathOrUri;
    }

    /**
     * doInBackground runs off the main thread, so the dialog change is posted to the main looper.
     * It assumes progressDialog was created, which happens only when not quiet and showing
     * messages.
     */
    private void updateProgressDialog(final String label, final boolean indeterminate) {
        Runnable updateDialogRunnable = new Runnable() {
            @Override
            public void run() {
                progressDialog.setLabel(label);
                progressDialog.setIndeterminate(indeterminate);
            }
        };
        runOnUi(updateDialogRunnable);
    }

    private UploadProgressListener getUploadProgressListener() {
        UploadProgressListener listener = null;
        // A listener exists only when the progress dialog is shown; otherwise uploads report no
        // progress.
        if (!isQuiet && isShowMessages) {
            listener = new UploadProgressListener() {

                @Override
                public void uploadProgressChanged(final long progressValue,
                                                  final long maxValue) {
                    Runnable updateDialogRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null) {
                                // Progress is scaled to a whole percentage, for example 512 of
                                // 2048 bytes gives 25.
                                progressDialog.setProgressPercentage((int) (100 * ((double) progressValue / maxValue)));
                            }
                        }
                    };
                    runOnUi(updateDialogRunnable);
                }

                @Override
                public void uploadEvent(UploadEvent event) {
                }
            };

            // Called while preparation starts, so the dialog turns determinate with this label
            // even when nothing needs uploading; doInBackground later resets it to the progress
            // message.
            updateProgressDialog("Uploading files", false);
        }
        return listener;
    }

    private void runOnUi(Runnable runnable) {
        // Posts on a handler bound to the main looper; runnables posted this way run in the order
        // they were posted.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }
}
