// Stand-in for the maker's app framework (not served by any registry): reads the configuration
// that ships with the app, /configuration.properties, as "section.key=value" lines.
package com.jalvirex.adf.tools;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigStore {
	private static final Properties config = new Properties();

	static {
		try {
			InputStream in = ConfigStore.class.getResourceAsStream("/configuration.properties");
			config.load(in);
			in.close();
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static String getConfigValue(String section, String key) {
		return config.getProperty(section + "." + key);
	}
}
