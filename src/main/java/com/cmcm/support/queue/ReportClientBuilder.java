/*
 * Collects the delay and listener for a ReportClient; an unset delay stays 0, so the worker ends
 * as soon as the queue is empty.
 */
package com.cmcm.support.queue;

public class ReportClientBuilder {
    private int delay;
    private ResultListener listener;

    /** How long, in ms, the queue's thread waits for a new entry before it ends. */
    public ReportClientBuilder setDelay(int delay) {
        this.delay = delay;
        return this;
    }

    public ReportClientBuilder setListener(ResultListener listener) {
        this.listener = listener;
        return this;
    }

    public ReportClient build() {
        return new ReportClient(delay, listener);
    }
}
