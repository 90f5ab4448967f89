/*
 * Uploads cached report files in one background pass over two domain indexes, taking context,
 * uploader, format, header and identifiers from the owning scheduler. Index 1 is skipped while the
 * network is unavailable, and a missing or empty cache directory skips either index. The finally
 * block always clears the owner's running flag under its lock.
 */
package com.cmcm.support;

import java.io.File;

class BatchReporterThread extends Thread {
    final ReportScheduler owner;
    BatchReporterThread(ReportScheduler owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            SupportLog.log(" BATCH REPORTER STARTED ........");
            for (int k = 0; k < 2; k++) {
                owner.prepareDomain(k);
                // 仅第一个域名无条件上报，其余域名需额外检查
                if (k != 0 && !NetworkUtils.isNetworkAvailable(owner.context)) continue;
                File cacheDir = CacheDirUtil.getCacheDir(owner.context, k,
                        owner.controller.getConfig().getDirPrefix());
                if (cacheDir == null) continue;
                File[] cacheFiles = cacheDir.listFiles();
                if (cacheFiles == null || cacheFiles.length == 0)
                    continue;
                SupportLog.log(" -> ICH DIR : " + cacheDir.getAbsolutePath());
                int result = -1;
                if (owner.controller != null
                        && owner.controller.isReportEnabled()) {
                    if (owner.controller.useTestServer()) {
                        result = owner.uploader.upload("http://203.0.113.10/c/", cacheFiles, owner.formatProvider.getFormat(), owner.reportHeader, owner.productId, owner.appVersion, owner.channelId, owner.controller.getProductKey());
                    } else {
                        result = owner.uploader.upload(owner.getDomainUrl(k), cacheFiles, owner.formatProvider.getFormat(), owner.reportHeader, owner.productId, owner.appVersion, owner.channelId, owner.controller.getProductKey());
                    }
                }
                // result stays -1 when the controller is null or reporting is disabled, so the
                // loop ends after index 0; any upload that returns -1 also ends it.
                if (result == -1) {
                    break;
                }
            }
        } finally {
            synchronized (owner.lock) {
                owner.running = false;
            }
        }
    }
}
