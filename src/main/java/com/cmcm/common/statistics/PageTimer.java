package com.cmcm.common.statistics;

import android.os.SystemClock;

/**
 * Single page state shared by startPage and endPage.
 */
class PageTimer {
    public String pageName;
    final StatisticsAgent agent;
    long inPageTime;
    public boolean newSession;
    private long outPageTime;
    private long lastEndUptime;

    PageTimer(StatisticsAgent agent) {
        this.agent = agent;
    }

    public void markPageStart() {
        this.inPageTime = System.currentTimeMillis();
        updateNewSession();
    }

    public void markPageEnd() {
        this.lastEndUptime = SystemClock.uptimeMillis();
        this.outPageTime = System.currentTimeMillis();
    }

    /**
     * A new session starts when no page has ended yet (lastEndUptime is 0) or the uptime gap since the
     * last end exceeds sessionTimeout. With 1800000, an end at 1000000 and a start at 2900000 give
     * a gap of 1900000, so this is a new session.
     */
    private void updateNewSession() {
        if (SystemClock.uptimeMillis() - this.lastEndUptime <= this.agent.sessionTimeout && this.lastEndUptime != 0) {
            this.newSession = false;
        } else {
            this.newSession = true;
        }
    }

    @Override
    public String toString() {
        return "pageName = " + this.pageName + ", inPageTime = " + this.inPageTime + ", outPageTime = " + this.outPageTime + ", isNewSession = " + this.newSession;
    }
}
