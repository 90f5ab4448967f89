/*
 * Pairs a file with a long timestamp that TimedFileComparator sorts by; both values are fixed at
 * construction.
 */
package com.cmcm.support;

import java.io.File;

public class TimedFile {
    final ReportScheduler owner;
    private long timestamp;
    private File file;

    public TimedFile(ReportScheduler owner, long timestamp, File file) {
        this.owner = owner;
        this.timestamp = timestamp;
        this.file = file;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public File getFile() {
        return file;
    }
}
