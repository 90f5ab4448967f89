/*
 * Key and value pair that SupportReporter queues and later passes to the manager.
 */
package com.cmcm.support;

public class ReportEntry {
    public String key = null;
    public String value = null;

    public ReportEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
