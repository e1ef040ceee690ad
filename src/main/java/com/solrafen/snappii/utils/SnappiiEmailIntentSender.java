/*
 * Turns an ACRA crash report into an ACTION_SEND e-mail intent and starts the user's mail app with
 * it. The addressee comes from ACRA's configured mailTo, and buildBody writes the text. If no app
 * can take the intent, the failure is rethrown as ReportSenderException.
 */
package com.solrafen.snappii.utils;

import android.content.Context;
import android.content.Intent;

import com.solrafen.snappii.SnappiiApplication;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

/**
 * Crash report sender: opens the user's e-mail app with the report as text, addressed to the
 * configured mailTo, one "FIELD=value" line per reported field.
 */
public class SnappiiEmailIntentSender implements ReportSender {

    @Override
    public void send(CrashReportData report) throws ReportSenderException {
        Context context = SnappiiApplication.getContext();
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The context here is the application, not an activity, and starting an activity from it
        // needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ACRA.getConfig().mailTo()});
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getPackageName() + " Crash Report");
        intent.putExtra(Intent.EXTRA_TEXT, buildBody(report));
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            // ActivityNotFoundException, a RuntimeException, lands here when no app accepts the
            // intent.
            throw new ReportSenderException("No e-mail app to send the crash report", e);
        }
    }

    private String buildBody(CrashReportData report) {
        // When the configured field list is null or empty, every field present in the report is
        // written, in the report's key order.
        ReportField[] fields = ACRA.getConfig().customReportContent();
        if (fields == null || fields.length == 0) {
            fields = report.keySet().toArray(new ReportField[0]);
        }
        StringBuilder body = new StringBuilder();
        for (ReportField field : fields) {
            // A field with no value prints as "null".
            body.append(field.toString()).append('=').append(report.get(field)).append('\n');
        }
        return body.toString();
    }
}
