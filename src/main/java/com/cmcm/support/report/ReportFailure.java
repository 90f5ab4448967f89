/*
 * An immutable status and message pair that ReportUploader passes to ReportListener.onFail, with
 * status -1 for I/O errors.
 */
package com.cmcm.support.report;

/**
 * What failed in an upload: the HTTP status, -1 when there was no answer, and a message.
 */
public class ReportFailure {
    public final int status;
    public final String message;

    public ReportFailure(int status, String message) {
        this.status = status;
        this.message = message;
    }

    @Override
    public String toString() {
        return "status = " + status + ", message = " + message;
    }
}
