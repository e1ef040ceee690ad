package com.solrafen.snappii.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataQueryWithWhere;
import com.solrafen.snappii.database.DataSourceAddResult;
import com.solrafen.snappii.database.DataSourceOperationResult;
import com.solrafen.snappii.database.FormSubmitTaskHelper;
import com.solrafen.snappii.database.FormSubmitTaskRecord;
import com.solrafen.snappii.database.PendingQueryHelper;
import com.solrafen.snappii.database.PendingQueryRecord;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.AsyncFormSubmit;
import com.solrafen.snappii.utils.Utils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Sends what was kept while the device was offline, once it is online again and an app is loaded:
 * first the data-source writes queued by the offline data sources (in the order they were made),
 * then the stored form submissions, each run as a quiet AsyncFormSubmit that marks its task
 * finished when its actions are done. A write the server does not confirm stops the queue, so the
 * next start retries it and everything after it in order.
 */
public class OfflineSubmitService extends IntentService {
    private static final String TAG = OfflineSubmitService.class.getSimpleName();

    public OfflineSubmitService() {
        super(TAG);
    }

    /**
     * The action that starts a resubmission, e.g. "com.evosmart.icat.OFFLINE_SUBMIT".
     */
    public static String getOfflineSubmitIntentAction(Context context) {
        return context.getPackageName() + ".OFFLINE_SUBMIT";
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!Utils.isConnected() || SnappiiApplication.getConfig() == null) {
            Log.i(TAG, "Offline or no app loaded, nothing sent");
            return;
        }
        sendPendingQueries();
        sendStoredForms();
    }

    private void sendPendingQueries() {
        PendingQueryHelper helper = PendingQueryHelper.getHelper(this);
        NewSnappiiRequestor requestor = new NewSnappiiRequestor(getApplicationContext());
        try {
            List<PendingQueryRecord> records = helper.getUnfinished();
            Log.i(TAG, "Pending queries to send: " + records.size());
            for (int i = 0; i < records.size(); i++) {
                PendingQueryRecord record = records.get(i);
                DataSourceOperationResult result = requestor.performQuery(record.getQuery());
                if (result == null || !result.isSuccess()) {
                    Log.w(TAG, "Pending query " + record.getId() + " not accepted, kept for the next run");
                    break;
                }
                record.setFinished(true);
                helper.update(record);
                if (record.getShadowResult() instanceof DataSourceAddResult && result instanceof DataSourceAddResult) {
                    useServerKey(helper, records.subList(i + 1, records.size()),
                            ((DataSourceAddResult) record.getShadowResult()).getSnappiiPrimaryKey(),
                            ((DataSourceAddResult) result).getSnappiiPrimaryKey());
                }
            }
        } catch (SQLException | IOException | RuntimeException e) {
            Log.e(TAG, "Sending pending queries failed", e);
        } finally {
            helper.close();
            requestor.destroy();
        }
    }

    /**
     * A row added offline has a local key until its add is sent: the later writes that name that key
     * are pointed at the key the server gave it, and kept so, should the queue stop before them.
     */
    private static void useServerKey(PendingQueryHelper helper, List<PendingQueryRecord> later, String localKey,
                                     String serverKey) throws SQLException {
        for (PendingQueryRecord record : later) {
            if (!(record.getQuery() instanceof DataQueryWithWhere) || ((DataQueryWithWhere) record.getQuery()).getWhereItems() == null) {
                continue;
            }
            boolean changed = false;
            for (WhereItem item : ((DataQueryWithWhere) record.getQuery()).getWhereItems()) {
                if (localKey != null && localKey.equals(item.getQueryVarValue("single"))) {
                    item.setQueryVarValue("single", serverKey);
                    changed = true;
                }
            }
            if (changed) {
                helper.update(record);
            }
        }
    }

    private void sendStoredForms() {
        List<FormSubmitTaskRecord> records;
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(this);
        try {
            records = helper.getUnfinished();
        } catch (SQLException e) {
            Log.e(TAG, "Cannot read stored forms", e);
            return;
        } finally {
            helper.close();
        }

        Log.i(TAG, "Stored forms to send: " + records.size());
        for (FormSubmitTaskRecord record : records) {
            try {
                new AsyncFormSubmit(getApplicationContext(), record).execute().get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException | RuntimeException e) {
                Log.e(TAG, "Stored form " + record.getId() + " failed", e);
            }
        }
    }
}
