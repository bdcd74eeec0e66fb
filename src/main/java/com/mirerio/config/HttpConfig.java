/*
 * Loads http.properties from this class's package once, when the class is first used, and serves
 * its entries as strings or ints.
 */
package com.mirerio.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * 读取http.properties中的网络配置
 */
public class HttpConfig {
	private static final Properties config = new Properties();

	static {
		try {
			InputStream in = HttpConfig.class.getResourceAsStream("http.properties");
			// The file is read as UTF-8 so non-ASCII values load intact; a read failure makes
			// class initialisation fail.
			config.load(new InputStreamReader(in, "UTF-8"));
			in.close();
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static String getString(String key) {
		return config.getProperty(key);
	}

	public static int getInt(String key) {
		// Surrounding spaces are trimmed, so " 30 " gives 30.
		return Integer.parseInt(getString(key).trim());
	}
}
