/*
 * Static front end that forwards page, event, device and service calls to one shared
 * StatisticsAgent. initialize must run first: every reporting call checks for the agent and throws
 * a RuntimeException otherwise, while getSDKVersion needs no agent. Device setup, connect and
 * disconnect become action codes 1, 2 and 3 for StatisticsAgent.handleDeviceAction.
 */
package com.cmcm.common.statistics;

import java.util.HashMap;

public class CMAgent {
    private static StatisticsAgent agent;

    /**
     * Synchronized, so two threads calling at once still create only one agent; later calls do
     * nothing, even with a different environment.
     */
    public static synchronized void initialize(CMEnvironment environment) {
        if (agent == null) {
            agent = new StatisticsAgent(environment);
            agent.init();
        }
    }

    private static void checkInitialized() {
        if (agent == null) {
            throw new RuntimeException("must initialize first!");
        }
    }

    public static void onPageStart(String pageName) {
        checkInitialized();
        agent.startPage(pageName);
    }

    public static void onPageEnd(String pageName) {
        checkInitialized();
        agent.endPage(pageName);
    }

    public static void onEvent(String eventId) {
        onEvent(eventId, null);
    }

    public static void onEvent(String eventId, HashMap eventMap) {
        checkInitialized();
        agent.reportEvent(eventId, eventMap);
    }

    public static void onDeviceSetup(String deviceId, String version) {
        checkInitialized();
        reportDevice(deviceId, version, (byte) 1);
    }

    public static void onDeviceConnect(String deviceId, String version) {
        checkInitialized();
        reportDevice(deviceId, version, (byte) 2);
    }

    public static void onDeviceDisconnect(String deviceId) {
        checkInitialized();
        reportDevice(deviceId, null, (byte) 3);
    }

    public static void onDeviceEvent(String deviceId, String eventId, String deviceVersion) {
        // The argument order differs here: eventId comes second, and deviceVersion is moved into
        // the second slot of the four-argument form.
        onDeviceEvent(deviceId, deviceVersion, eventId, null);
    }

    public static void onDeviceEvent(String deviceId, String deviceVersion, String eventId, HashMap eventMap) {
        checkInitialized();
        agent.reportDeviceEvent(deviceId, deviceVersion, eventId, eventMap);
    }

    public static void onServiceActive() {
        checkInitialized();
        agent.scheduleReport();
    }

    public static int getSDKVersion() {
        // Same number PublicDataProvider writes as sdkver in the public data.
        return 4;
    }

    /**
     * Has no check of its own; each public caller checks before calling it.
     */
    private static void reportDevice(String deviceId, String version, byte action) {
        agent.handleDeviceAction(deviceId, version, action);
    }
}
