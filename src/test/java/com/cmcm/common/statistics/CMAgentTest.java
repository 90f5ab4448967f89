/*
 * Drives CMAgent's static API end to end under Robolectric and checks the records it leaves in
 * both cache domains. It uses StatisticsAgentTest's helpers for meta-data, environment, looper
 * idling and record polling.
 */
package com.cmcm.common.statistics;

import static com.cmcm.common.statistics.StatisticsAgentTest.awaitRecords;
import static com.cmcm.common.statistics.StatisticsAgentTest.idleHandlerFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

/**
 * One test only: CMAgent's static agent outlives a test, so every job through it runs here.
 */
@RunWith(RobolectricTestRunner.class)
public class CMAgentTest {
    @Test
    public void everyJobLeavesItsRecordAfterInitialize() throws Exception {
        try {
            CMAgent.onPageStart("home");
            fail("called before initialize");
        } catch (RuntimeException e) {
            assertEquals("must initialize first!", e.getMessage());
        }
        // The key must be in meta-data before initialize, which gets level ALL and a session
        // timeout of 0.
        StatisticsAgentTest.setMetaData(StatisticsAgentTest.AGENT_KEY);
        CMAgent.initialize(StatisticsAgentTest.environment(ReportLevel.ALL, 0));

        CMAgent.onPageStart("home");
        CMAgent.onPageEnd("home");
        HashMap<String, String> map = new HashMap<String, String>();
        // The '|' and tab are expected to be stripped from event values, leaving "abc" in the
        // recorded JSON.
        map.put("k", "a|b\tc");
        CMAgent.onEvent("click", map);
        CMAgent.onEvent("open");
        CMAgent.onDeviceSetup("dev", "2.0");
        CMAgent.onDeviceConnect("dev", "2.0");
        CMAgent.onDeviceEvent("dev", "sync", "2.0");
        CMAgent.onDeviceEvent("dev", "2.0", "sync", map);
        CMAgent.onDeviceDisconnect("dev");
        CMAgent.onServiceActive();
        // Runs the messages already due on the non-main loopers, so the calls above reach the
        // cache.
        idleHandlerFor(0);

        // A first run leaves exactly two startup records.
        assertEquals(2, awaitRecords("lbapsdk_startup", 2).size());
        assertTrue(awaitRecords("lbapsdk_pageinfo", 1).get(0).contains("&pagename=home&newsession=true&"));
        // Records come back sorted, so index order is string order: action=1 sorts before
        // action=2, and a map's JSON, starting with '"', sorts before "{}".
        List<String> events = awaitRecords("lbapsdk_appaction", 2);
        assertTrue(events.get(0), events.get(0).startsWith("eventname=click&eventdata={\"k\":\"abc\"}&uptime="));
        assertTrue(events.get(1), events.get(1).startsWith("eventname=open&eventdata={}&uptime="));
        List<String> devices = awaitRecords("lbapsdk_dev_servactive", 2);
        assertTrue(devices.get(0).startsWith("deviceid=dev&deviceversion=2.0&action=1&"));
        assertTrue(devices.get(1).startsWith("deviceid=dev&deviceversion=2.0&action=2&"));
        List<String> syncs = awaitRecords("lbapsdk_syncdata", 2);
        assertTrue(syncs.get(0), syncs.get(0).startsWith("deviceid=dev&deviceversion=2.0&eventname=sync&eventdata={\"k\":\"abc\"}&"));
        assertTrue(syncs.get(1), syncs.get(1).startsWith("deviceid=dev&deviceversion=2.0&eventname=sync&eventdata={}&"));
        awaitRecords("lbapsdk_servactive", 1);
        // Matches the sdkver=4 of the public data string.
        assertEquals(4, CMAgent.getSDKVersion());
    }
}
