package com.obdenor.wsn.utils;

import com.obdenor.wsn.gui.MainApp;

import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Singleton that loads the settings file config.properties from the classpath once.
 *
 */
public class PropertiesCache {
	private static PropertiesCache instance;		// The only instance
	private final Properties properties = new Properties();	// Loaded settings
	
	/**
	 * Loads config.properties from the classpath
	 */
	private PropertiesCache() {
		// A missing file gives a null stream; load then throws and the error is logged, leaving
		// the settings empty, so every key reads as null.
		try (InputStream in = PropertiesCache.class.getClassLoader().getResourceAsStream("config.properties")) {
			properties.load(in);
		} catch (Exception e) {
			Logger.getLogger(MainApp.class.getName()).severe("Cannot load config.properties: " + e);
		}
	}
	
	/**
	 * Gets the only instance, loading the settings on first use
	 * @return	the PropertiesCache
	 */
	public static synchronized PropertiesCache getInstance() {
		// The synchronized method makes two threads on first use build only one instance.
		if (instance == null)
			instance = new PropertiesCache();
		return instance;
	}
	
	/**
	 * Gets a setting
	 * @param key	Name of the setting
	 * @return	its value, null for a missing key
	 */
	public String getProperty(String key) {
		return properties.getProperty(key);
	}
}
