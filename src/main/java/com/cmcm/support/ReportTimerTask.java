/*
 * TimerTask that forwards every firing to the owning scheduler's onTimer method.
 */
package com.cmcm.support;

import java.util.TimerTask;

class ReportTimerTask extends TimerTask {
    final ReportScheduler owner;
    ReportTimerTask(ReportScheduler owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.onTimer();
    }
}
