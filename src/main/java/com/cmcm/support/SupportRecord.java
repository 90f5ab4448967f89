/*
 * Collects one record's fields and hands them, with the table name, to SupportReporter.report.
 */
package com.cmcm.support;

/**
 * One row of a table, sent as "name=value" pairs joined with '&' in put order.
 */
public class SupportRecord {
    private final SupportReporter reporter;
    private final String table;
    private final StringBuilder fields = new StringBuilder();

    public SupportRecord(SupportReporter reporter, String table) {
        this.reporter = reporter;
        this.table = table;
    }

    public void put(String name, Object value) {
        if (fields.length() > 0) {
            fields.append("&");
        }
        // The value is appended through StringBuilder.append(Object): put("a", 1) then put("b",
        // null) gives "a=1&b=null".
        fields.append(name).append("=").append(value);
    }

    public void send() {
        // May be called again; each call reports the fields as they stand then.
        reporter.report(table, fields.toString());
    }
}
