/*
 * Builds records and sends them through a SupportReporter, keeping persisted state in a shared
 * preferences file. init must run before any other call: it creates the handler thread and the
 * reporter, then sends the one-time install record and the per-version first-use record. Page
 * times live in a PageTimer. Service and device activity is reported again every six hours by
 * messages handled on the handler thread, throttled by timestamps that shouldReport reads from
 * preferences. Each record is gated by the environment's ReportLevel.
 */
package com.cmcm.common.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.cmcm.support.NetworkUtils;
import com.cmcm.support.SupportRecord;
import com.cmcm.support.SupportReporter;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsAgent {
    /**
     * Also read by PublicDataProvider for the app context.
     */
    CMEnvironment environment;
    /**
     * The app's versionCode, or -1 if the lookup failed; it is part of the first-use preference
     * key.
     */
    int appVersion;
    private Handler handler;
    private HandlerThread handlerThread;
    private PageTimer pageInfo = new PageTimer(this);
    private SharedPreferences preferences;
    /**
     * Maps a device id to the exact String object used as the token of that device's delayed
     * type-2 messages, so a disconnect can cancel them. Synchronized, as the caller's thread
     * writes it and the handler thread reads it.
     */
    Map pendingMessages = Collections.synchronizedMap(new HashMap());
    private SupportReporter reporter;
    /**
     * Default of 30 minutes in milliseconds; init replaces it only with a positive environment
     * value, and PageTimer reads it to decide new sessions.
     */
    long sessionTimeout = 1800000;

    StatisticsAgent(CMEnvironment environment) {
        this.environment = environment;
        // MODE_MULTI_PROCESS lets several processes of the app share this file.
        this.preferences = environment.getAppContext().getSharedPreferences("__cm_agent_config", Context.MODE_MULTI_PROCESS);
    }

    void init() {
        if (this.environment.getSessionTimeout() > 0) {
            this.sessionTimeout = this.environment.getSessionTimeout();
        }
        this.appVersion = DeviceInfo.getAppVersionCode(this.environment.getAppContext());
        // Delayed reports and their handlers run on this background thread, not on the caller's
        // thread.
        this.handlerThread = new HandlerThread("");
        this.handlerThread.start();
        this.handler = new PageHandler(this, this.handlerThread.getLooper());
        boolean debug = this.environment.isDebugMode();
        this.reporter = new SupportReporter();
        // The reporter has to be started before the startup records below are sent through it.
        this.reporter.start(new PublicDataProvider(this, debug));
        if (this.environment.getReportLevel() != ReportLevel.NONE) {
            // The install record goes out once per preferences file; the first-use record goes out
            // once per versionCode, so going from version 5 to 6 reads the key first_use6 and
            // sends type 2 again.
            reportNewInstall();
            reportFirstUse();
        }
    }

    void startPage(String pageName) {
        // Only stored here; endPage reports the name passed to it, not this one.
        this.pageInfo.pageName = pageName;
        this.pageInfo.markPageStart();
        Log.d("CMAgent", "page:\n" + this.pageInfo);
    }

    void endPage(String pageName) {
        if (this.environment.getReportLevel() != ReportLevel.NONE) {
            SupportRecord record = new SupportRecord(this.reporter, "lbapsdk_pageinfo");
            // Times are seconds since the epoch, cast to int; the in-page time comes from the
            // latest startPage.
            record.put("inpage_time", (int) (this.pageInfo.inPageTime / 1000));
            record.put("outpage_time", (int) (System.currentTimeMillis() / 1000));
            record.put("pagename", pageName);
            record.put("newsession", this.pageInfo.newSession);
            record.put("dataex", "");
            record.send();
            // Marked after sending, so the next startPage measures its session gap from this end.
            this.pageInfo.markPageEnd();
            Log.d("CMAgent", "page:\n" + this.pageInfo);
        }
    }

    void reportEvent(String eventId, HashMap eventMap) {
        if (this.environment.getReportLevel() == ReportLevel.ALL) {
            SupportRecord record = new SupportRecord(this.reporter, "lbapsdk_appaction");
            record.put("eventname", eventId);
            record.put("eventdata", serializeMap(eventMap));
            record.put("uptime", (int) (System.currentTimeMillis() / 1000));
            record.send();
        }
    }

    void reportDeviceEvent(String deviceId, String deviceVersion, String eventId, HashMap eventMap) {
        if (this.environment.getReportLevel() == ReportLevel.ALL) {
            SupportRecord record = new SupportRecord(this.reporter, "lbapsdk_syncdata");
            record.put("deviceid", deviceId);
            record.put("deviceversion", deviceVersion);
            record.put("eventname", eventId);
            record.put("eventdata", serializeMap(eventMap));
            record.put("uptime", (int) (System.currentTimeMillis() / 1000));
            record.send();
        }
    }

    void scheduleReport() {
        // PageHandler handles message 1: it removes any pending message 1, reports, then reposts
        // itself every six hours, so repeated calls keep a single loop.
        this.handler.sendEmptyMessage(1);
    }

    final void reportServiceActive() {
        if (this.environment.getReportLevel() != ReportLevel.NONE) {
            long current = System.currentTimeMillis();
            if (shouldReport("serv_last_report", current)) {
                sendServiceActive();
                // The timestamp is stored only after a send, so throttled calls leave it
                // unchanged.
                this.preferences.edit().putLong("serv_last_report", current).commit();
            }
        }
    }

    private void sendServiceActive() {
        SupportRecord record = new SupportRecord(this.reporter, "lbapsdk_servactive");
        record.put("uptime", (int) (System.currentTimeMillis() / 1000));
        record.put("nettype", NetworkUtils.getNetworkType(this.environment.getAppContext()));
        record.put("dataex", "");
        record.send();
    }

    void handleDeviceAction(String deviceId, String version, byte action) {
        if (this.environment.getReportLevel() != ReportLevel.NONE) {
            // Action 1 (setup) sends once, action 2 (connect) sends and starts a six-hour repeat,
            // and action 3 (disconnect) cancels that repeat.
            switch (action) {
                case 1:
                    sendDeviceActive(deviceId, version, action);
                    return;
                case 2:
                    sendDeviceActive(deviceId, version, action);
                    // The deviceId object is stored as both key and value, and that same object is
                    // the message token; removeMessages matches a token by identity, so the
                    // disconnect needs this exact object.
                    this.pendingMessages.put(deviceId, deviceId);
                    Message m = this.handler.obtainMessage(2, deviceId);
                    Bundle b = new Bundle();
                    b.putString("id", deviceId);
                    b.putString("version", version);
                    m.setData(b);
                    // The first repeat comes after six hours; PageHandler then sends throttled
                    // reports through reportDeviceOnce and reposts with the same token.
                    this.handler.sendMessageDelayed(m, 21600000L);
                    return;
                case 3:
                    Object token = this.pendingMessages.remove(deviceId);
                    // A null token would remove the pending messages of every device.
                    if (token != null) {
                        this.handler.removeMessages(2, token);
                    }
                    return;
                default:
                    return;
            }
        }
    }

    void reportDeviceOnce(String deviceId, String version) {
        if (this.environment.getReportLevel() != ReportLevel.NONE) {
            // The key includes the device id, so each device is throttled on its own.
            String tag = deviceId + "_device_last_report";
            long current = System.currentTimeMillis();
            if (shouldReport(tag, current)) {
                sendDeviceActive(deviceId, version, (byte) 2);
                this.preferences.edit().putLong(tag, System.currentTimeMillis()).commit();
            }
        }
    }

    private void sendDeviceActive(String deviceId, String version, byte action) {
        SupportRecord record = new SupportRecord(this.reporter, "lbapsdk_dev_servactive");
        record.put("deviceid", deviceId);
        record.put("deviceversion", version);
        record.put("action", action);
        record.put("uptime", (int) (System.currentTimeMillis() / 1000));
        record.put("dataex", "");
        record.send();
    }

    private void reportNewInstall() {
        // Reads true until markNewInstall stores false, so the record goes out only once.
        if (isNewInstall()) {
            sendStartup((byte) 1);
            markNewInstall();
        }
    }

    private void reportFirstUse() {
        if (isFirstUse()) {
            sendStartup((byte) 2);
            markFirstUse();
        }
    }

    private void sendStartup(byte type) {
        SupportRecord record = new SupportRecord(this.reporter, "lbapsdk_startup");
        record.put("uptime", (int) (System.currentTimeMillis() / 1000));
        record.put("startup_type", type);
        record.send();
    }

    private boolean isFirstUse() {
        return this.preferences.getBoolean("first_use" + this.appVersion, true);
    }

    private void markFirstUse() {
        this.preferences.edit().putBoolean("first_use" + this.appVersion, false).commit();
    }

    private boolean isNewInstall() {
        return this.preferences.getBoolean("new_install", true);
    }

    private void markNewInstall() {
        this.preferences.edit().putBoolean("new_install", false).commit();
    }

    String getUuid(Context context) {
        String uid = null;
        // A stored uuid is reused; an empty stored value is created again below.
        if (this.preferences.contains("uuid")) {
            uid = this.preferences.getString("uuid", "");
        }
        if (TextUtils.isEmpty(uid)) {
            uid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Left-pads the ANDROID_ID with zeros to 32 characters, so "abc" becomes 29 zeros
            // followed by "abc"; longer ids stay as they are.
            uid = String.format("%1$32s", uid).replace(" ", "0");
            this.preferences.edit().putString("uuid", uid).commit();
        }
        return uid;
    }

    String getChannel(Context context) {
        // A cached non-empty channel wins over the manifest meta-data.
        String channel = this.preferences.getString("channel", null);
        if (!TextUtils.isEmpty(channel)) {
            return channel;
        }
        try {
            // Without GET_META_DATA, metaData is null.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                Object o = appInfo.metaData.get("CM_CHANNEL");
                if (o != null) {
                    channel = String.valueOf(o);
                } else {
                    // Meta-data exists but has no CM_CHANNEL, so "00000000" is used and cached.
                    channel = "00000000";
                }
            }
            // When there is no meta-data at all, channel stays null, is not cached and is returned
            // as null.
            if (channel != null) {
                this.preferences.edit().putString("channel", channel).commit();
            }
            return channel;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    int getProductKey(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // The RuntimeException is not caught here, so it reaches the caller; only a missing
            // package gives -1.
            if (appInfo.metaData == null || !appInfo.metaData.containsKey("CM_AGENT_KEY")) {
                throw new RuntimeException("CM_AGENT_KEY not found in application's meta data");
            }
            String key = appInfo.metaData.getString("CM_AGENT_KEY");
            return parseProductKey(key);
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    private static String serializeMap(HashMap map) {
        // A null or empty map gives "{}".
        if (map == null || map.isEmpty()) {
            return "{}";
        }
        JSONObject object = new JSONObject();
        for (String k : (Set<String>) map.keySet()) {
            try {
                // Values are cast to String, so any other value type throws a ClassCastException
                // out of this method; only a JSONException is caught.
                object.put(k, sanitize((String) map.get(k)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return object.toString();
    }

    private static String sanitize(String str) {
        // Removes tab, newline and pipe characters from the value.
        return str.replaceAll("\t|\n|\\|", "");
    }

    // Skips the report when the last one was less than six hours ago on the same day of the month.
    private boolean shouldReport(String key, long now) {
        // 0 means no report has been stored yet, so a report is allowed.
        long last = this.preferences.getLong(key, 0L);
        // For example, a last report at 09:00 and now at 14:00 on the same day is 5 hours apart on
        // the same day, so no report; last at 22:00 and now at 01:00 falls on the next day, so a
        // report is sent.
        if (last != 0 && now - last < 21600000) {
            Calendar calendar = Calendar.getInstance();
            // The days compare in the default time zone. Crossing midnight within six hours
            // therefore allows a new report.
            int today = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.setTimeInMillis(last);
            int lastDay = calendar.get(Calendar.DAY_OF_MONTH);
            if (today == lastDay) {
                return false;
            }
        }
        return true;
    }

    // The hex digits from index 31 up to the last character, minus the last character's code.
    public static int parseProductKey(String val) {
        // A null key, or one of 32 characters or fewer, reaches the throw below.
        if (val != null) {
            int len = val.length();
            if (len > 32) {
                String sub = val.substring(31, len - 1);
                // For a 35-character key, characters 31 to 33 parse as hex; "0ff" gives 255, and a
                // final '0' (code 48) makes the result 207. intValue keeps only the low 32 bits of
                // a longer number.
                return new BigInteger(sub, 16).intValue() - val.charAt(len - 1);
            }
        }
        throw new RuntimeException("illegal productKey: " + val);
    }
}
