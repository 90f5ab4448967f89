package com.cmcm.common.statistics;

/**
 * Durations are in ms: request timeout 2 s, retry delay 0.5 s, and report interval 300000, which
 * is 5 minutes.
 */
public class SupportConfig implements com.cmcm.support.SupportConfig {
    @Override // com.cmcm.support.SupportConfig
    public String getFormatFileName() {
        return "kfmt.dat";
    }

    @Override // com.cmcm.support.SupportConfig
    public String getControlFileName() {
        return "kctrl.dat";
    }

    @Override // com.cmcm.support.SupportConfig
    public String getDirPrefix() {
        return "ksupport_cn";
    }

    @Override // com.cmcm.support.SupportConfig
    public String getPrefsName() {
        return "cmcm_support";
    }

    @Override // com.cmcm.support.SupportConfig
    public int getRequestTimeout() {
        return 2000;
    }

    @Override // com.cmcm.support.SupportConfig
    public int getRetryDelay() {
        return 500;
    }

    @Override // com.cmcm.support.SupportConfig
    public int getReportInterval() {
        return 300000;
    }

    @Override // com.cmcm.support.SupportConfig
    public int getSessionTimeout() {
        // 30 minutes, the same as StatisticsAgent's default sessionTimeout.
        return 1800000;
    }
}
