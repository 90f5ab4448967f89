/*
 * Keeps the active SupportConfig behind synchronized accessors, starting with defaults and
 * ignoring null replacements.
 */
package com.cmcm.support;

public class ConfigHolder {
	private SupportConfig config = new DefaultSupportConfig(this);
	public synchronized void setConfig(SupportConfig cfg){
		if(cfg!=null){
			config = cfg;
		}
	}
	public synchronized SupportConfig getConfig(){
		return config;
	}
}
