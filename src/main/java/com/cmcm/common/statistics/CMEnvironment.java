/*
 * Host-supplied settings; the default timeout of 0 keeps the agent's own, and reporting defaults
 * to ALL with debug off.
 */
package com.cmcm.common.statistics;

import android.content.Context;

public abstract class CMEnvironment {
    public abstract Context getAppContext();

    public long getSessionTimeout() {
        return 0L;
    }

    public ReportLevel getReportLevel() {
        return ReportLevel.ALL;
    }

    public boolean isDebugMode() {
        return false;
    }
}
