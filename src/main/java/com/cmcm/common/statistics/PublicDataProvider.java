/*
 * Supplies the reporter with the app context, a fixed config and the public data string. getAppKey
 * builds that string again on each call as key=value pairs joined by &, from DeviceInfo helpers
 * and StatisticsAgent lookups.
 */
package com.cmcm.common.statistics;

import android.content.Context;
import android.util.Log;

import com.cmcm.support.SupportEnvironment;

class PublicDataProvider implements SupportEnvironment {
    final boolean debugMode;
    final StatisticsAgent agent;

    PublicDataProvider(StatisticsAgent agent, boolean debug) {
        this.agent = agent;
        this.debugMode = debug;
    }

    @Override
    public String getAppKey() {
        Context c = this.agent.environment.getAppContext();
        StringBuilder buf = new StringBuilder();
        // On the first call getUuid may create and store the uuid in preferences.
        buf.append("uuid").append("=").append(this.agent.getUuid(c));
        buf.append("&sdkver").append("=").append(4);
        buf.append("&appver").append("=").append(this.agent.appVersion);
        // Values are appended as they are; of the DeviceInfo values only the model is URL-encoded.
        buf.append("&mcc").append("=").append(DeviceInfo.getSimOperator2(c));
        buf.append("&os").append("=").append(1);
        buf.append("&osver").append("=").append(DeviceInfo.getOsVersion());
        buf.append("&lang").append("=").append(DeviceInfo.getLanguage(c));
        // Root is encoded as 2 when an su binary is found and 1 otherwise.
        buf.append("&root").append("=").append(DeviceInfo.isRooted() ? 2 : 1);
        buf.append("&channel_key").append("=").append(this.agent.getChannel(c));
        // getProductKey throws a RuntimeException when CM_AGENT_KEY is missing, so building this
        // string can fail.
        buf.append("&company_devid").append("=").append(this.agent.getProductKey(c));
        // The IMEI is sent only as its MD5 hex digest.
        buf.append("&imei").append("=").append(DeviceInfo.md5(DeviceInfo.getImei(c)));
        buf.append("&model").append("=").append(DeviceInfo.getDeviceModel());
        buf.append("&brand").append("=").append(DeviceInfo.getDeviceBrand());
        buf.append("&ratio").append("=").append(DeviceInfo.getScreenResolution(c));
        buf.append("&timezone").append("=").append(DeviceInfo.getTimeZoneOffset());
        buf.append("&pkgname").append("=").append(c.getPackageName());
        if (this.debugMode) {
            Log.d("KSupport", "get public data: " + buf);
        }
        return buf.toString();
    }

    @Override
    public Context getContext() {
        return this.agent.environment.getAppContext();
    }

    @Override
    public Boolean isEnabled() {
        return this.debugMode;
    }

    @Override
    public com.cmcm.support.SupportConfig getConfig() {
        // Builds a new instance of the local SupportConfig class on each call.
        return new SupportConfig();
    }
}
