/*
 * Turns a submitted form's reports into one step chosen by the control's sharing mode.
 * shareReportReceived picks a ReportsAction, or wraps one in the yes/no prompt built by ask, and
 * hands it to withLinks. withLinks calls getReportLink for each unfinished report and waits for
 * every answer, success or failure. Then runOnLinked keeps the reports that have a URL and runs
 * the action once, and only if any are left. The share, save and view actions are instance fields
 * that work through the stored context.
 */
package com.solrafen.snappii.ui.listeners;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.ui.view.SFormValue;
import com.solrafen.snappii.ui.view.SValue;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the reports of a submitted form to the user as the form's report sharing mode says:
 * shares their links (always, on the user's choice, or when the form's yes/no input says yes),
 * or saves them to Downloads (and offers to view them). A report the server has not finished yet
 * gets its link with getReportLink first.
 */
public class VisibleReportListener implements SharedReportListener {
    private static final String TAG = VisibleReportListener.class.getSimpleName();

    /**
     * One step applied to reports that already have URLs; BY_USER_CHOICE and SAVE_OPTIONAL_VIEW
     * build theirs by chaining save and ask around the field actions.
     */
    private interface ReportsAction {
        void run(List<SharedReport> reports);
    }

    private final Context context;
    /**
     * Supplies the on/off switch, the sharing mode, the yes/no input id and the optional dialog
     * text.
     */
    private final UniversalFormControl control;
    /**
     * Read only for BY_INPUT_CHOICE, to find the user's answer in the yes/no input.
     */
    private final SFormValue formValue;

    public VisibleReportListener(Context context, UniversalFormControl control, SFormValue formValue) {
        this.context = context;
        this.control = control;
        this.formValue = formValue;
    }

    @Override
    public void shareReportReceived(List<SharedReport> reports) {
        // With no control, or with sharing off, the reports are ignored.
        if (control == null || !control.isEnableFormReportSharing()) {
            return;
        }
        switch (control.getFormReportSharingMode()) {
            case ALWAYS:
                withLinks(reports, share);
                break;
            case BY_INPUT_CHOICE:
                if (isChosenByInput()) {
                    withLinks(reports, share);
                }
                break;
            case BY_USER_CHOICE:
                withLinks(reports, new ReportsAction() {
                    @Override
                    public void run(List<SharedReport> linked) {
                        // The question is asked after the links arrive, so no dialog appears when
                        // no report ends up with a URL.
                        ask(Utils.getLocalString("shareReportMessage", "Do you want to share the report?"), linked, share);
                    }
                });
                break;
            case SAVE:
                withLinks(reports, save);
                break;
            case SAVE_OPTIONAL_VIEW:
                withLinks(reports, new ReportsAction() {
                    @Override
                    public void run(List<SharedReport> linked) {
                        // The downloads are queued first; the view prompt then follows whatever
                        // the user does with it.
                        save.run(linked);
                        ask(Utils.getLocalString("viewReportMessage", "Do you want to view the report?"), linked, view);
                    }
                });
                break;
            // Any other mode does nothing with the reports.
            default:
                break;
        }
    }

    /**
     * True only if the configured control exists and the form holds a value for it whose text
     * equals that control's yes value exactly (case-sensitive equals).
     */
    private boolean isChosenByInput() {
        String controlId = control.getBooleanInputForChoiceId();
        BooleanInput booleanInput = (BooleanInput) SnappiiApplication.getConfig().getControlById(controlId);
        SValue choice = formValue.getValueByControlId(controlId);
        return booleanInput != null && choice != null && booleanInput.getYesValue().equals(choice.getTextValue());
    }

    /**
     * Runs action on the reports that have a link, after asking the server for the links of
     * unfinished ones.
     */
    private void withLinks(List<SharedReport> reports, final ReportsAction action) {
        final List<SharedReport> linked = new ArrayList<SharedReport>();
        final List<SharedReport> pending = new ArrayList<SharedReport>();
        for (SharedReport report : reports) {
            // A report with no reportId cannot be asked for a link, so it counts as linked;
            // runOnLinked later drops it if its url is blank.
            if (report.isComplete || StringUtils.isBlank(report.reportId)) {
                linked.add(report);
            } else {
                pending.add(report);
            }
        }
        // Nothing to fetch: the action runs at once, inside shareReportReceived.
        if (pending.isEmpty()) {
            runOnLinked(linked, action);
            return;
        }
        // A one-element array lets the anonymous handlers share one counter they can decrement.
        // For example, with three pending reports the action runs on the third callback, whether
        // that callback is a success or an error.
        final int[] left = {pending.size()};
        for (final SharedReport report : pending) {
            BaseAsyncHandler<String> handler = new BaseAsyncHandler<String>() {
                @Override
                public void onSuccess(String link) {
                    // The SharedReport object itself is updated, so any other holder of it sees
                    // the link and the complete flag.
                    report.url = link;
                    report.isComplete = true;
                    // Fetched reports are added as their answers arrive, after the already-linked
                    // ones, so linked follows arrival order.
                    linked.add(report);
                    done();
                }

                @Override
                public void onError(Exception e) {
                    // A report whose link fails is left out but still counted, so one failure
                    // doesn't stall the rest.
                    Log.e(TAG, "No link for report " + report.reportId, e);
                    done();
                }

                private void done() {
                    if (--left[0] == 0) {
                        runOnLinked(linked, action);
                    }
                }
            };
            try {
                // An exception thrown by the call itself goes through onError, so the counter
                // still reaches zero.
                SnappiiApplication.getRequestor().getReportLink(report.reportId, handler);
            } catch (Exception e) {
                handler.onError(e);
            }
        }
    }

    /**
     * Final filter: only reports with a non-blank URL reach the action, and an empty result skips
     * it. That is why reports.get(0) in share and view always has an element.
     */
    private void runOnLinked(List<SharedReport> reports, ReportsAction action) {
        List<SharedReport> withUrl = new ArrayList<SharedReport>();
        for (SharedReport report : reports) {
            if (StringUtils.isNotBlank(report.url)) {
                withUrl.add(report);
            }
        }
        if (!withUrl.isEmpty()) {
            action.run(withUrl);
        }
    }

    private void ask(String defaultMessage, final List<SharedReport> reports, final ReportsAction action) {
        // When set, the control's dialog text replaces both defaults, so the share and view
        // questions then read the same.
        String message = StringUtils.isNotBlank(control.getReportDialogText()) ? control.getReportDialogText() : defaultMessage;
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Yes runs the action on the same list; No only closes the dialog.
                        action.run(reports);
                    }
                })
                .setNegativeButton(Utils.getLocalString("noButton", "No"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Writes every report as "name: url" on its own line in one text, uses the first report's name
     * as the subject, and lets the user choose the app.
     */
    private final ReportsAction share = new ReportsAction() {
        @Override
        public void run(List<SharedReport> reports) {
            List<String> lines = new ArrayList<String>();
            for (SharedReport report : reports) {
                lines.add(report.name + ": " + report.url);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, reports.get(0).name);
            intent.putExtra(Intent.EXTRA_TEXT, StringUtils.join(lines, "\n"));
            context.startActivity(Intent.createChooser(intent, Utils.getLocalString("shareReportTitle", "Share report")));
        }
    };

    /**
     * Queues one download per report and shows the toast once, right after queueing and not when
     * the downloads finish.
     */
    private final ReportsAction save = new ReportsAction() {
        @Override
        public void run(List<SharedReport> reports) {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            for (SharedReport report : reports) {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(report.url));
                request.setTitle(report.name);
                // A report without a type is downloaded with the UNKNOWN type's MIME type.
                request.setMimeType(report.type == null ? SharedReport.Type.UNKNOWN.getMimeType() : report.type.getMimeType());
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The file goes to the public Downloads directory under exactly report.name; no
                // extension is added here.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, report.name);
                downloadManager.enqueue(request);
            }
            Toast.makeText(context, Utils.getLocalString("reportSavedMessage", "The report is saved to Downloads"), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Opens only the first report, passing its MIME type so a matching viewer can be chosen.
     */
    private final ReportsAction view = new ReportsAction() {
        @Override
        public void run(List<SharedReport> reports) {
            SharedReport report = reports.get(0);
            Uri uri = Uri.parse(report.url);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, report.type == null ? SharedReport.Type.UNKNOWN.getMimeType() : report.type.getMimeType());
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No viewer for the type: the browser opens the link.
                context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        }
    };
}
