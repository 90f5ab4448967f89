/*
 * Called by ReportClient on its worker thread, once for each enqueued object.
 */
package com.cmcm.support.queue;

public interface ResultListener {
    void onResult(Object msg);
}
