/*
 * Tests StatisticsAgent under Robolectric by reading what it writes to disk. Each test starts an
 * agent through environment and startAgent, makes calls, uses idleHandlerFor to run posted or
 * delayed work, and then polls both cache domains with awaitRecords. awaitRecords requires both
 * domains to hold the same record values. Helpers are package-level so that CMAgentTest can reuse
 * them.
 */
package com.cmcm.common.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatisticsAgentTest {
    /**
     * A 40-character key; the product key test expects parseProductKey to read it as 0xff - '1'.
     */
    static final String AGENT_KEY = "0123456789abcdef0123456789abcde000000ff1";
    /**
     * 6 × 3600 × 1000 ms.
     */
    private static final long SIX_HOURS = 21600000L;

    @Before
    public void giveAgentKey() {
        // Every test starts with a valid key; missingAgentKeyThrows replaces it.
        setMetaData(AGENT_KEY);
    }

    /** Puts CM_AGENT_KEY (none when null) in the app's meta-data, as an app's manifest does. */
    static void setMetaData(String agentKey) {
        Application app = RuntimeEnvironment.getApplication();
        // The new bundle replaces all meta-data, so no CM_CHANNEL is set; the public data test
        // then expects channel_key=00000000.
        Bundle metaData = new Bundle();
        if (agentKey != null) {
            metaData.putString("CM_AGENT_KEY", agentKey);
        }
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    static CMEnvironment environment(final ReportLevel level, final long sessionTimeout) {
        // Only the context, session timeout and report level are overridden here.
        return new CMEnvironment() {
            @Override
            public Context getAppContext() {
                return RuntimeEnvironment.getApplication();
            }

            @Override
            public long getSessionTimeout() {
                return sessionTimeout;
            }

            @Override
            public ReportLevel getReportLevel() {
                return level;
            }
        };
    }

    static StatisticsAgent startAgent(ReportLevel level) {
        StatisticsAgent agent = new StatisticsAgent(environment(level, 0));
        agent.init();
        return agent;
    }

    /**
     * Waits until both domains' cache dirs hold count records of the table, and returns their
     * values, which must be the same in both.
     */
    static List<String> awaitRecords(String table, int count) throws Exception {
        // Polls every 20 ms for up to 5 s and stops once both domains hold at least count records.
        // The asserts then need exactly count in domain 0 and the same list in domain 1. With
        // count 0 the loop body runs once, so absence is checked after a single 20 ms wait.
        long deadline = System.currentTimeMillis() + 5000;
        List<String> first;
        List<String> second;
        do {
            Thread.sleep(20);
            first = records(0, table);
            second = records(1, table);
        } while ((first.size() < count || second.size() < count) && System.currentTimeMillis() < deadline);
        assertEquals(table + " in domain 0", count, first.size());
        assertEquals(table + " in domain 1", first, second);
        return first;
    }

    private static List<String> records(int k, String table) throws IOException {
        List<String> values = new ArrayList<String>();
        // Reads the cache dirs directly, and a missing dir counts as empty.
        File[] files = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ksupport_cn" + k).listFiles();
        for (File file : files == null ? new File[0] : files) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                // Only the first line of each file is read, since a record file holds one
                // "table\tvalue" line.
                String line = reader.readLine();
                if (line != null && line.startsWith(table + "\t")) {
                    values.add(line.substring(table.length() + 1));
                }
            }
        }
        // Sorting makes both domains compare equal whatever the listing order; callers index into
        // this order, not call order.
        Collections.sort(values);
        return values;
    }

    static void idleHandlerFor(long ms) {
        // Advances each non-main looper's clock by ms and runs what falls due, so SIX_HOURS
        // reaches work posted six hours ahead; the main looper is left alone.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idleFor(Duration.ofMillis(ms));
            }
        }
    }

    @Test
    public void startupIsSentOnceEverAndOncePerVersionCode() throws Exception {
        // A fresh app's first start writes two startup records, types 1 and 2, which sort in that
        // order.
        startAgent(ReportLevel.ACTIVE);
        List<String> startups = awaitRecords("lbapsdk_startup", 2);
        assertTrue(startups.get(0).endsWith("&startup_type=1"));
        assertTrue(startups.get(1).endsWith("&startup_type=2"));

        // A second start with the same version code adds none, which the later count of exactly 3
        // requires.
        startAgent(ReportLevel.ACTIVE);
        Application app = RuntimeEnvironment.getApplication();
        // Raising the version code makes the next start write one more type-2 record.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 42;
        StatisticsAgent upgraded = startAgent(ReportLevel.ACTIVE);
        upgraded.endPage("after upgrade");
        awaitRecords("lbapsdk_pageinfo", 1);
        startups = awaitRecords("lbapsdk_startup", 3);
        assertTrue(startups.get(2).endsWith("&startup_type=2"));
    }

    @Test
    public void pageStartsNewSessionOnlyAfterTimeout() throws Exception {
        // Session timeout of 1000 ms.
        StatisticsAgent agent = new StatisticsAgent(environment(ReportLevel.ACTIVE, 1000));
        agent.init();
        agent.startPage("home");
        agent.endPage("home");
        // The second home page falls within the timeout, so it is expected to continue the
        // session.
        agent.startPage("home");
        agent.endPage("home");
        // Moves Robolectric's clock to 1001 ms past the current uptime, 1 ms beyond the timeout,
        // so the detail page opens a new session.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 1001);
        agent.startPage("detail");
        agent.endPage("detail");
        List<String> pages = awaitRecords("lbapsdk_pageinfo", 3);
        // matches needs the whole value to fit, so dataex must be empty.
        String pattern = "inpage_time=\\d+&outpage_time=\\d+&pagename=%s&newsession=%s&dataex=";
        assertTrue(pages.get(0), pages.get(0).matches(String.format(pattern, "detail", true)));
        assertTrue(pages.get(1), pages.get(1).matches(String.format(pattern, "home", false)));
        assertTrue(pages.get(2), pages.get(2).matches(String.format(pattern, "home", true)));
    }

    @Test
    public void levelActiveLeavesOutEventsAndLevelNoneSendsNothing() throws Exception {
        // Level NONE: page, event, device and service calls must leave the files dir empty,
        // without even creating the cache dirs.
        StatisticsAgent none = startAgent(ReportLevel.NONE);
        none.endPage("p");
        none.reportEvent("e", null);
        none.handleDeviceAction("d", "1", (byte) 1);
        none.scheduleReport();
        idleHandlerFor(0);
        // The sleep gives any background write 300 ms to show up before the check.
        Thread.sleep(300);
        assertEquals(0, RuntimeEnvironment.getApplication().getFilesDir().list().length);

        // Level ACTIVE: the page record is written, but app events and device sync events are not.
        StatisticsAgent active = startAgent(ReportLevel.ACTIVE);
        active.reportEvent("e", null);
        active.reportDeviceEvent("d", "1", "e", null);
        active.endPage("p");
        // The page record, reported last, is awaited first; count 0 then requires the other two
        // tables to stay empty.
        awaitRecords("lbapsdk_pageinfo", 1);
        awaitRecords("lbapsdk_appaction", 0);
        awaitRecords("lbapsdk_syncdata", 0);
    }

    @Test
    public void deviceConnectRepeatsSixHourlyUntilDisconnect() throws Exception {
        StatisticsAgent agent = startAgent(ReportLevel.ACTIVE);
        // Action 1 for d0 and action 2 for d1; the asserts show d0 recorded once and d1 recorded
        // again after six hours.
        agent.handleDeviceAction("d0", "1.0", (byte) 1);
        agent.handleDeviceAction("d1", "1.0", (byte) 2);
        idleHandlerFor(SIX_HOURS);
        agent.handleDeviceAction("d2", "1.0", (byte) 2);
        // d2 connects and then gets action 3 with no version before the next six hours pass, so it
        // has one record; action 3 adds none to the total of 4.
        agent.handleDeviceAction("d2", null, (byte) 3);
        idleHandlerFor(SIX_HOURS);
        agent.endPage("p");
        awaitRecords("lbapsdk_pageinfo", 1);
        List<String> devices = awaitRecords("lbapsdk_dev_servactive", 4);
        assertTrue(devices.get(0).startsWith("deviceid=d0&deviceversion=1.0&action=1&uptime="));
        assertTrue(devices.get(1).startsWith("deviceid=d1&deviceversion=1.0&action=2&"));
        assertTrue(devices.get(2).startsWith("deviceid=d1&deviceversion=1.0&action=2&"));
        assertTrue(devices.get(3).startsWith("deviceid=d2&deviceversion=1.0&action=2&"));
    }

    @Test
    public void serviceActiveIsNotSentTwiceWithinSixHours() throws Exception {
        StatisticsAgent agent = startAgent(ReportLevel.ACTIVE);
        // Two scheduleReport calls in a row must give a single service-active record.
        agent.scheduleReport();
        idleHandlerFor(0);
        agent.scheduleReport();
        idleHandlerFor(0);
        awaitRecords("lbapsdk_servactive", 1);
        // Moves "serv_last_report" in "__cm_agent_config" (mode 4 is Context.MODE_MULTI_PROCESS)
        // to six hours and one second ago, so the next six-hourly run sends again.
        RuntimeEnvironment.getApplication().getSharedPreferences("__cm_agent_config", 4).edit()
                .putLong("serv_last_report", System.currentTimeMillis() - SIX_HOURS - 1000).commit();
        idleHandlerFor(SIX_HOURS);
        List<String> actives = awaitRecords("lbapsdk_servactive", 2);
        // The pattern allows a negative nettype and needs an empty dataex.
        assertTrue(actives.get(0).matches("uptime=\\d+&nettype=-?\\d+&dataex="));
    }

    @Test
    public void missingAgentKeyThrows() {
        // Clears the key that giveAgentKey set.
        setMetaData(null);
        try {
            startAgent(ReportLevel.ALL);
            fail("initialized without CM_AGENT_KEY");
        } catch (RuntimeException e) {
            assertEquals("CM_AGENT_KEY not found in application's meta data", e.getMessage());
        }
    }

    @Test
    public void productKeyIsTheHexFrom31MinusTheLastCharacter() {
        // '1' is 49, so the expected product key is 255 - 49 = 206.
        assertEquals(0xff - '1', StatisticsAgent.parseProductKey(AGENT_KEY));
        // Both null and the first 32 characters must fail; string concatenation makes null's
        // message "illegal productKey: null".
        for (String bad : new String[] {null, AGENT_KEY.substring(0, 32)}) {
            try {
                StatisticsAgent.parseProductKey(bad);
                fail("parsed " + bad);
            } catch (RuntimeException e) {
                assertEquals("illegal productKey: " + bad, e.getMessage());
            }
        }
    }

    @Test
    public void publicDataStringCarriesTheDeviceInfo() {
        Application app = RuntimeEnvironment.getApplication();
        // The SIM operator "46001" is expected to yield mcc=460, its first three digits.
        shadowOf((android.telephony.TelephonyManager) app.getSystemService("phone")).setSimOperator("46001");
        String data = new PublicDataProvider(new StatisticsAgent(environment(ReportLevel.ALL, 0)), false).getAppKey();
        // The regex fixes the order of the fields as well as their form, ending with the app's
        // package name.
        assertTrue(data, data.matches("uuid=\\w{32}&sdkver=4&appver=0&mcc=460&os=1&osver=[^&]+&lang=\\w+&root=1"
                + "&channel_key=00000000&company_devid=" + (0xff - '1') + "&imei=\\w*&model=[^&]+&brand=[^&]+"
                + "&ratio=\\d+x\\d+&timezone=-?\\d+&pkgname=" + app.getPackageName()));
        // md5 is expected to return the 32 lower-case hex digits of the MD5 digest.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DeviceInfo.md5("abc"));
    }
}
