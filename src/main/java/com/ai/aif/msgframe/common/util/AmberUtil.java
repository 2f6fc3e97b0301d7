/*
 * Sets where the message framework finds its three config files and holds two process-wide flags.
 * For each of the config, destination-rule and properties paths, a non-blank JVM system property
 * wins, else a non-blank value from amber.properties, else a fixed default file name. The result
 * is written back as a system property, so later readers only need System.getProperty. The two
 * AtomicBoolean flags start false and are handed out by reference, so every caller shares and can
 * change the same instance.
 */
package com.ai.aif.msgframe.common.util;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

public class AmberUtil {
	
	private static final AtomicBoolean initialized = new AtomicBoolean(false);
	
	private static final AtomicBoolean isConsumed = new AtomicBoolean(false);
	
	/**
	 * amber.properties is read on every call, even when all three system properties are already
	 * set. A parse failure propagates to the caller and leaves the system properties unchanged.
	 */
	public static void initEnvironmentConfig() throws Exception{
		Properties props = ResourceUtil.parse("amber.properties");
		String msgframeConfigPath = props.getProperty("msgframe.config.path");
		String destinationRulePath =props.getProperty("msgframe.destinationRule.path");
		String msgframePropertiesPath =props.getProperty("msgframe.properties.path");
		// A property set to whitespace counts as unset, so "  " here would be replaced by the file
		// value or the default.
		if (null==System.getProperty("msgframe.config.path")||0==System.getProperty("msgframe.config.path").trim().length()){
			if (null!=msgframeConfigPath&&0!=msgframeConfigPath.trim().length()){
				System.setProperty("msgframe.config.path", msgframeConfigPath);
			}else{
				System.setProperty("msgframe.config.path", "msgframe-config.xml");
			}
		}
		if (null==System.getProperty("msgframe.destinationRule.path")||0==System.getProperty("msgframe.destinationRule.path").trim().length()){
			if (null!=destinationRulePath&&0!=destinationRulePath.trim().length()){
				System.setProperty("msgframe.destinationRule.path", destinationRulePath);
			}else{
				System.setProperty("msgframe.destinationRule.path", "destination_rule.xml");
			}
		}
		
		if (null==System.getProperty("msgframe.properties.path")||0==System.getProperty("msgframe.properties.path").trim().length()){
			if (null!=msgframePropertiesPath&&0!=msgframePropertiesPath.trim().length()){
				System.setProperty("msgframe.properties.path", msgframePropertiesPath);
			}else{
				System.setProperty("msgframe.properties.path", "msgframe.properties");
			}
		}
	}
	
	/**
	 * Returns the shared flag itself, not a copy, so callers can test and set it atomically with
	 * compareAndSet.
	 */
	public static AtomicBoolean getInitialized(){
		return initialized;
	}
	
	public static AtomicBoolean getIsconsumed(){
		return isConsumed;
	}
}
