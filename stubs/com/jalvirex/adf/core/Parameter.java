// Stand-in for the maker's app framework (not served by any registry): the fields and files of a
// request.
package com.jalvirex.adf.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class Parameter {
	private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

	public void addParameter(String key, Object value) {
		parameters.put(key, value);
	}

	public String getString(String key) {
		Object value = parameters.get(key);
		return value == null ? null : value.toString();
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}
}
