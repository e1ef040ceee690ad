package com.solrafen.snappii.ui.listeners;

import com.solrafen.snappii.ui.view.SharedReport;

import java.util.List;

/**
 * Receives the reports (PDF/XLS) that the server generated for a submitted form.
 */
public interface SharedReportListener {
    void shareReportReceived(List<SharedReport> reports);
}
