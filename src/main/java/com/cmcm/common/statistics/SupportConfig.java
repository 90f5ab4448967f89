/*
 * Fixed settings handed to the reporter; PublicDataProvider creates a new instance on each
 * getConfig call. The session timeout here equals StatisticsAgent's default of 1800000, but the
 * two are separate values.
 */
package com.cmcm.common.statistics;

public class SupportConfig implements com.cmcm.support.SupportConfig {
    @Override
    public String getFormatFileName() {
        return "kfmt.dat";
    }

    @Override
    public String getControlFileName() {
        return "kctrl.dat";
    }

    @Override
    public String getDirPrefix() {
        return "ksupport_cn";
    }

    @Override
    public String getPrefsName() {
        return "cmcm_support";
    }

    @Override
    public int getRequestTimeout() {
        return 2000;
    }

    @Override
    public int getRetryDelay() {
        return 500;
    }

    @Override
    public int getReportInterval() {
        return 300000;
    }

    @Override
    public int getSessionTimeout() {
        return 1800000;
    }
}
