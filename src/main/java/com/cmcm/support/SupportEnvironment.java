package com.cmcm.support;

import android.content.Context;

/**
 * 上报模块执行环境描述
 *
 */
public interface SupportEnvironment {
    /**
     * 获取执行上下文
     * @return Context
     */
    Context getContext();

    /**
     * 获取产品ID
     * @return String
     */
    String getAppKey();

    /**
     * 上报模块是否可以启用
     * @return Boolean
     */
    Boolean isEnabled();

    /**
     * Supplies file names, cache directory prefix and report timings used by the module.
     */
    SupportConfig getConfig();
}
