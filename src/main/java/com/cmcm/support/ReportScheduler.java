/*
 * Drives periodic upload rounds: a daemon Timer calls onTimer through ReportTimerTask, and onTimer
 * starts a BatchReporterThread unless one is still running. The thread uses the values parsed once
 * here from the public data string, prepareDomain to cap each domain's cache, and getDomainUrl for
 * that domain's upload URL.
 */
package com.cmcm.support;

import android.content.Context;

import com.cmcm.support.report.ReportUploader;

import java.io.File;
import java.util.Arrays;
import java.util.Timer;

/**
 * Starts a BatchReporterThread every report interval, never two at once.
 */
public class ReportScheduler {
    /** The most files a domain's cache keeps; the oldest beyond it are deleted before an upload. */
    static final int MAX_CACHED_FILES = 100;

    final Context context;
    final ReportManager controller;
    final ReportUploader uploader;
    final ReportManager formatProvider;
    final String reportHeader;
    final String productId;
    final String appVersion;
    final String channelId;
    final Object lock = new Object();
    /**
     * Read and set only under lock; nothing in this class sets it back to false, so if a round
     * never does, no later round starts.
     */
    boolean running = false;

    ReportScheduler(Context context, ReportManager controller, ReportUploader uploader, String reportHeader) {
        this.context = context;
        this.controller = controller;
        this.uploader = uploader;
        this.formatProvider = controller;
        this.reportHeader = reportHeader;
        this.productId = controller.getPublicValue("pkgname");
        this.appVersion = controller.getPublicValue("appver");
        this.channelId = controller.getPublicValue("channel_key");
    }

    void start() {
        int interval = controller.getConfig().getReportInterval();
        // The first round comes one interval after start, then rounds follow every interval ms;
        // Timer rejects an interval of zero or less.
        new Timer(true).schedule(new ReportTimerTask(this), interval, interval);
    }

    void onTimer() {
        synchronized (lock) {
            // The check and the set happen under one lock, so two ticks can never both start a
            // thread.
            if (running) {
                return;
            }
            running = true;
        }
        new BatchReporterThread(this).start();
    }

    void prepareDomain(int k) {
        File dir = CacheDirUtil.getCacheDir(context, k, controller.getConfig().getDirPrefix());
        File[] files = dir == null ? null : dir.listFiles();
        // A missing dir, a failed listing, or at most MAX_CACHED_FILES files leaves the cache as
        // it is.
        if (files == null || files.length <= MAX_CACHED_FILES) {
            return;
        }
        TimedFile[] timed = new TimedFile[files.length];
        for (int i = 0; i < files.length; i++) {
            timed[i] = new TimedFile(this, files[i].lastModified(), files[i]);
        }
        Arrays.sort(timed, new TimedFileComparator());
        // TimedFileComparator must put the oldest first: with 102 files, the first 2 after sorting
        // are deleted and 100 remain.
        for (int i = 0; i < timed.length - MAX_CACHED_FILES; i++) {
            timed[i].getFile().delete();
        }
    }

    String getDomainUrl(int k) {
        // Reads the control file's "domain0" or "domain1" key; null when the key is absent.
        return controller.control.getProperty("domain" + k);
    }
}
