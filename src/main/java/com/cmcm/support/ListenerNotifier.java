/*
 * Runnable that calls the manager's completion listener, checking for null at the moment it runs.
 */
package com.cmcm.support;

class ListenerNotifier implements Runnable {
    final ReportManager manager;

    ListenerNotifier(ReportManager mgr) {
        this.manager = mgr;
    }

    @Override
    public void run() {
        if (manager.listener != null) {
            manager.listener.onComplete();
        }
    }
}
