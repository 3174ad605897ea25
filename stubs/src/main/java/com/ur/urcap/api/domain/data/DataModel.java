/* Stand-in for PolyScope's URCap API, which is not to be had here: only what the plug-in and the PolyScope stand-in call. */
package com.ur.urcap.api.domain.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A node's saved settings, as strings by key. */
public class DataModel {
	private final Map<String, String> values = new ConcurrentHashMap<>();

	public void set(String key, String value) {
		values.put(key, value);
	}

	public String get(String key, String defaultValue) {
		return values.getOrDefault(key, defaultValue);
	}
}
