/*
 * Supplies fixed fallback settings: data file names, a cache directory prefix, a preferences name
 * and timings in milliseconds.
 */
package com.cmcm.support;

class DefaultSupportConfig implements SupportConfig {
	final ConfigHolder holder;
	DefaultSupportConfig(ConfigHolder holder){
		this.holder = holder;
	}
	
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
		return "support_";
	}

	@Override
	public String getPrefsName() {
		return "cmcm_support_config_name";
	}

	@Override
	public int getRequestTimeout() {
		// 2 * 1000 = 2000 ms.
		return 2 * 1000;
	}

	@Override
	public int getRetryDelay() {
		return 500;
	}

	@Override
	public int getReportInterval() {
		// 5 * 60 * 1000 = 300000 ms, five minutes.
		return 5 * 60 * 1000;
	}

	@Override
	public int getSessionTimeout() {
		// 30 * 60 * 1000 = 1800000 ms, thirty minutes.
		return 30 * 60 * 1000;
	}

}
