/*
 * Tests ReportManager, ReportScheduler and the upload round against a local HttpServer that
 * records every request and answers with a status chosen by the test. Managers get an interval of
 * an hour so no timer fires, and the tests run BatchReporterThread.run directly. Only the timer
 * test uses a short interval. Cache contents are checked through the files dir.
 */
package com.cmcm.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SupportReporterTest {
    /**
     * Public data string: pkgname, appver, channel_key and company_devid feed the upload query,
     * and the whole string is the header line.
     */
    private static final String HEADER = "uuid=0001&sdkver=4&appver=7&channel_key=ch1&company_devid=42&pkgname=com.example.app";
    /** The port of test_kctrl.dat, the control file on the test class path. */
    private static final int PORT = 18090;
    /**
     * One hour in ms, so the timer never fires during a test.
     */
    private static final int HOUR = 3600000;

    private HttpServer server;
    /**
     * Written on the server's thread and read on the test thread, hence the concurrent list and
     * the volatile status.
     */
    private final List<String> uploads = new CopyOnWriteArrayList<String>();
    private volatile int status = 200;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Stores each request as its URI, a newline, then the body, so asserts can check the
            // query and the body together.
            uploads.add(exchange.getRequestURI() + "\n" + body);
            // Length -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static SupportEnvironment environment(final boolean enabled, final int interval) {
        return new SupportEnvironment() {
            @Override
            public Context getContext() {
                return RuntimeEnvironment.getApplication();
            }

            @Override
            public String getAppKey() {
                return HEADER;
            }

            @Override
            public Boolean isEnabled() {
                return enabled;
            }

            @Override
            public SupportConfig getConfig() {
                // Only the control file and the interval are overridden; dir prefix, format file
                // and timeout come from the statistics SupportConfig.
                return new com.cmcm.common.statistics.SupportConfig() {
                    @Override
                    public String getControlFileName() {
                        return "test_kctrl.dat";
                    }

                    @Override
                    public int getReportInterval() {
                        return interval;
                    }
                };
            }
        };
    }

    private static String[] cached(int k) {
        String[] names = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ksupport_cn" + k).list();
        return names == null ? new String[0] : names;
    }

    /** A manager whose timer never fires in a test, with one record cached in both domains. */
    private static ReportManager managerWithOneRecord(boolean enabled) {
        ReportManager manager = new ReportManager();
        // init must succeed, or scheduler would be null below.
        assertTrue(manager.init(environment(enabled, HOUR)));
        assertTrue(manager.report("lbapsdk_startup", "uptime=1&startup_type=1"));
        return manager;
    }

    @Test
    public void reportedRecordIsCachedInEachDomain() throws Exception {
        SupportReporter reporter = new SupportReporter();
        assertTrue(reporter.start(environment(true, HOUR)));
        reporter.report("lbapsdk_startup", "uptime=1&startup_type=1");
        for (int k = 0; k < 2; k++) {
            // Waits up to 250 × 20 ms = 5 s for each domain's file.
            for (int i = 0; i < 250 && cached(k).length == 0; i++) {
                Thread.sleep(20);
            }
            assertEquals(1, cached(k).length);
            File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ksupport_cn" + k + "/" + cached(k)[0]);
            // The file holds exactly the line report builds: table, tab, value, newline.
            assertEquals("lbapsdk_startup\tuptime=1&startup_type=1\n",
                    new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void timerUploadsEachDomainAndEmptiesItsCache() throws Exception {
        SupportReporter reporter = new SupportReporter();
        // A 200 ms interval, so a round runs soon after start.
        assertTrue(reporter.start(environment(true, 200)));
        reporter.report("lbapsdk_pageinfo", "pagename=home");
        // Waits up to 5 s for both uploads and for both caches to empty.
        for (int i = 0; i < 250 && (uploads.size() < 2 || cached(0).length + cached(1).length > 0); i++) {
            Thread.sleep(20);
        }
        assertEquals(2, uploads.size());
        // Query values come from the header: pkgname, appver, channel_key, company_devid.
        String query = "?productId=com.example.app&appVersion=7&channelId=ch1&productKey=42\n";
        // The format file's text, which opens every body.
        String body = "lbapsdk_startup=uptime,startup_type\n";
        String tail = HEADER + "\nlbapsdk_pageinfo\tpagename=home\n";
        for (int k = 0; k < 2; k++) {
            String upload = uploads.get(k);
            // Domain 0's URL is asked first, then domain 1's, as the two paths in test_kctrl.dat
            // show.
            assertTrue(upload, upload.startsWith((k == 0 ? "/c/" : "/c2/") + query + body));
            assertTrue(upload, upload.endsWith(tail));
        }
        assertEquals(0, cached(0).length + cached(1).length);
    }

    @Test
    public void failedUploadKeepsTheFilesAndEndsTheRound() {
        // Any status other than 200 counts as failure.
        status = 500;
        ReportManager manager = managerWithOneRecord(true);
        // run on the test thread makes the round synchronous, so the asserts see its outcome.
        new BatchReporterThread(manager.scheduler).run();
        // After domain 0 fails, domain 1 is not tried in this round.
        assertEquals(1, uploads.size());
        assertTrue(uploads.get(0).startsWith("/c/?"));
        assertEquals(1, cached(0).length);
        assertEquals(1, cached(1).length);
        // A round that ends on failure must leave running false, so the next timer tick can start
        // one.
        assertFalse(manager.scheduler.running);
    }

    @Test
    public void withoutNetworkOnlyTheFirstDomainIsSent() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        ReportManager manager = managerWithOneRecord(true);
        new BatchReporterThread(manager.scheduler).run();
        assertEquals(1, uploads.size());
        assertTrue(uploads.get(0).startsWith("/c/?"));
        // Without a network, domain 0 is still sent and emptied; domain 1 is skipped and keeps its
        // file.
        assertEquals(0, cached(0).length);
        assertEquals(1, cached(1).length);
    }

    @Test
    public void disabledReportingSendsNothing() {
        // With reporting disabled, the round posts nothing and the record stays cached.
        ReportManager manager = managerWithOneRecord(false);
        new BatchReporterThread(manager.scheduler).run();
        assertEquals(0, uploads.size());
        assertEquals(1, cached(0).length);
    }

    @Test
    public void prepareDomainDeletesTheOldestBeyondTheCap() throws Exception {
        ReportManager manager = managerWithOneRecord(true);
        File dir = CacheDirUtil.getCacheDir(RuntimeEnvironment.getApplication(), 0, "ksupport_cn");
        File record = new File(dir, cached(0)[0]);
        // 5000 ms makes the reported record the second oldest file.
        record.setLastModified(5000L);
        for (int i = 0; i <= ReportScheduler.MAX_CACHED_FILES; i++) {
            File file = new File(dir, "r" + i);
            assertTrue(file.createNewFile());
            // A day apart, so the oldest and newest are months apart.
            file.setLastModified(i == 0 ? 1000L : 10000L + i * 86400000L);
        }
        // 102 - 100 = 2 oldest deleted: r0 at 1000 ms and the record at 5000 ms.
        manager.scheduler.prepareDomain(0);
        assertEquals(ReportScheduler.MAX_CACHED_FILES, cached(0).length);
        assertFalse(new File(dir, "r0").exists());
        assertFalse(record.exists());
        assertTrue(new File(dir, "r1").exists());
        assertTrue(new File(dir, "r" + ReportScheduler.MAX_CACHED_FILES).exists());
    }
}
