/*
 * Looks up strings by key in a small fixed test table and returns the key itself when there is no
 * entry; getValue("hello") gives "Hello Cn", getValue("x") gives "x".
 */
package com.dorrara.android.language;

import java.util.HashMap;
import java.util.Map;

public class CNString {
	private static Map<String, String> map = new HashMap<String, String>();

	// use 4 test
	static {
		map.put("hello", "Hello Cn");
		map.put("world", "World Cn");
	}

	public static String getValue(String key) {
		return map.get(key) != null ? map.get(key) : key;
	}
}
