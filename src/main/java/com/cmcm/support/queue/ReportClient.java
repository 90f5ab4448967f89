/*
 * Runs a listener callback for each enqueued object on at most one background worker;
 * ReportClientBuilder supplies the idle delay and the listener.
 */
package com.cmcm.support.queue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Hands each entry, in order, to the listener on one background thread. The thread ends after
 * delay ms without an entry, and the next enqueue starts it again.
 */
public class ReportClient {
    private final ThreadPoolExecutor executor;
    private final ResultListener listener;

    ReportClient(int delay, ResultListener listener) {
        this.listener = listener;
        // Core 0, max 1 and an unbounded queue: the executor starts a worker only when none is
        // alive, so callbacks run one at a time in FIFO order; a negative delay throws.
        this.executor = new ThreadPoolExecutor(0, 1, delay, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    public void enqueue(final Object msg) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.onResult(msg);
            }
        });
    }
}
