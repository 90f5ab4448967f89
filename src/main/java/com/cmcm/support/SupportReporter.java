/*
 * start creates and initializes a ReportManager and builds the queue client with a 10000 delay
 * only if init succeeds; results return through reportRecord. report wraps a key and value and
 * enqueues them, so start must have returned true first, or client is still null.
 */
package com.cmcm.support;

import com.cmcm.support.queue.ReportClient;
import com.cmcm.support.queue.ReportClientBuilder;

public class SupportReporter {
    private ReportClient client = null;
    private ReportManager manager = null;

    public boolean start(SupportEnvironment env) {
        manager = new ReportManager();
        if (manager != null && manager.init(env)) {
            client = new ReportClientBuilder().setDelay(10000)
                    .setListener(new ResultForwarder(this)).build();
            return true;
        } else {
            return false;
        }
    }

    public void report(String key, String value) {
        ReportEntry entry = new ReportEntry(key, value);
        client.enqueue(entry);
    }

    boolean reportRecord(ReportEntry entry) {
        return manager.report(entry.key, entry.value);
    }
}
