package com.cmcm.support;

/**
 * SUPPORT模块配置数据源
 *
 */
public interface SupportConfig {
    /** 格式文件名称 */
    String getFormatFileName();
    /** 控制文件名称 */
    String getControlFileName();
    /** cache dir name prefix */
    String getDirPrefix();
    /** config prefs name */
    String getPrefsName();
    /** request timeout in milliseconds */
    int getRequestTimeout();
    /** retry delay in milliseconds */
    int getRetryDelay();
    /** report period in milliseconds */
    int getReportInterval();
    /** get session timeout in milliseconds */
    int getSessionTimeout();
}
