/*
 * Receives queue results, casts each one to ReportEntry and hands it to
 * SupportReporter.reportRecord; any other message type fails the cast.
 */
package com.cmcm.support;

import com.cmcm.support.queue.ResultListener;

class ResultForwarder implements ResultListener {
    final SupportReporter owner;
    ResultForwarder(SupportReporter owner) {
        this.owner = owner;
    }

    public void forward(ReportEntry entry) {
        owner.reportRecord(entry);
    }

    @Override
    public void onResult(Object msg) {
        ReportEntry entry = (ReportEntry) msg;
        forward(entry);
    }
}
