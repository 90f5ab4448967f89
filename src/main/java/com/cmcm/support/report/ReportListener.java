/*
 * ReportUploader calls exactly one of these per upload; on success the failure argument is null.
 */
package com.cmcm.support.report;

public interface ReportListener {
    void onFail(ReportFailure fail);

    void onSuccess(long count, ReportFailure fail);
}
