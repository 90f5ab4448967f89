/*
 * Sets up reporting from a SupportEnvironment and caches records for later upload. init must run
 * first: it copies config, context, flag and public data string, loads the control properties and
 * format text from class-path resources, then starts a ReportScheduler that reads them back from
 * this object. report writes every record into both domains' cache dirs, where the scheduler's
 * rounds pick it up.
 */
package com.cmcm.support;

import android.content.Context;
import android.net.Uri;

import com.cmcm.support.report.ReportFailure;
import com.cmcm.support.report.ReportUploader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.Properties;

/**
 * Caches each record in the cache dir of both domains and starts the scheduler that uploads them.
 * It also reads the control file (upload URLs) and the format file (the tables' fields).
 */
public class ReportManager extends ConfigHolder {
    interface CompleteListener {
        void onComplete();
    }

    /** Told when a report is complete; optional, null unless set. */
    CompleteListener listener;
    final Properties control = new Properties();
    ReportScheduler scheduler;
    private Context context;
    private boolean enabled;
    private String appKey;
    private String format;

    public boolean init(SupportEnvironment env) {
        if (env.getContext() == null) {
            return false;
        }
        // setConfig must come first, since every later step reads through getConfig.
        setConfig(env.getConfig());
        context = env.getContext();
        enabled = env.isEnabled();
        appKey = env.getAppKey();
        try {
            // Both resources are read before any thread starts; if either fails, init returns
            // false and scheduler stays null.
            control.load(new StringReader(readResource(getConfig().getControlFileName())));
            format = readResource(getConfig().getFormatFileName());
        } catch (IOException e) {
            SupportLog.log("can't read the control or format file: " + e);
            return false;
        }
        ReportUploader uploader = new ReportUploader(getConfig().getRequestTimeout(), new ManagerReportListener(this));
        // appKey becomes the header line of every upload, and the scheduler parses its product,
        // version and channel values once, here.
        scheduler = new ReportScheduler(context, this, uploader, appKey);
        scheduler.start();
        return true;
    }

    /**
     * Writes the record as one line, key and value split by a tab, to a new file in each domain's
     * cache dir.
     */
    public boolean report(String key, String value) {
        boolean written = true;
        for (int k = 0; k < 2; k++) {
            File dir = CacheDirUtil.getCacheDir(context, k, getConfig().getDirPrefix());
            // &= still evaluates the right side, so domain 1 is written even when domain 0 failed;
            // the result is true only if both writes succeed.
            written &= dir != null && writeRecord(dir, key + "\t" + value + "\n");
        }
        // The listener is notified on the calling thread after both writes, whatever their result.
        new ListenerNotifier(this).run();
        return written;
    }

    /** The file is written beside the cache dir and then moved in, so no upload reads it half done. */
    private static boolean writeRecord(File dir, String line) {
        try {
            // createTempFile gives each record a unique name in the cache dir's parent, and the
            // name is kept after the move.
            File tmp = File.createTempFile("record", ".dat", dir.getParentFile());
            try (Writer out = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8")) {
                out.write(line);
            }
            return tmp.renameTo(new File(dir, tmp.getName()));
        } catch (IOException e) {
            SupportLog.log("can't cache a record: " + e);
            return false;
        }
    }

    /** The files stay cached for the next round. */
    void onReportFail(ReportFailure fail) {
        SupportLog.log("report failed: " + fail);
    }

    boolean isReportEnabled() {
        return enabled;
    }

    boolean useTestServer() {
        // Only the exact value "1" turns it on; a missing key reads as off.
        return "1".equals(control.getProperty("test_server"));
    }

    String getProductKey() {
        return getPublicValue("company_devid");
    }

    /** A value of the public data string, e.g. "pkgname". */
    String getPublicValue(String name) {
        // The leading '?' lets Uri read the '&'-joined data as a query: with
        // "pkgname=com.example.app&company_devid=42", "company_devid" gives "42", and an absent
        // name gives null.
        return Uri.parse("?" + appKey).getQueryParameter(name);
    }

    String getFormat() {
        return format;
    }

    private static String readResource(String name) throws IOException {
        return ReportUploader.readLines(ReportManager.class.getClassLoader().getResourceAsStream(name));
    }
}
