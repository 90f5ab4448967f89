/*
 * Routes report outcomes back to a ReportManager: a failure is logged, handed to the manager, then
 * announced to the manager's listener if one is set.
 */
package com.cmcm.support;

import android.util.Log;

import com.cmcm.support.report.ReportFailure;
import com.cmcm.support.report.ReportListener;

class ManagerReportListener implements ReportListener {
    final ReportManager manager;

    ManagerReportListener(ReportManager mgr) {
        this.manager = mgr;
    }

    @Override
    public void onFail(ReportFailure fail) {
        Log.w("KSupport", "report onFail");
        manager.onReportFail(fail);
        if (manager.listener != null) {
            manager.listener.onComplete();
        }
    }

    /**
     * Success does nothing, so this class signals completion only on failure.
     */
    @Override
    public void onSuccess(long count, ReportFailure fail) {
    }
}
