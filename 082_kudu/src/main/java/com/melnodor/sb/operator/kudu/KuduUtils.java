/*
 * Turns rows of two strings into a key-to-value map. A null table gives an empty map, a bad row
 * throws, and a repeated key keeps its last value.
 */
package com.melnodor.sb.operator.kudu;

import java.util.HashMap;
import java.util.Map;

public class KuduUtils {
	public static Map<String, String> toMap(String pairs[][]) {
		Map<String, String> map = new HashMap<String, String>();
		if (pairs != null) {
			for (String p[] : pairs) {
				if (p == null) {
					throw new NullPointerException();
				}
				if (p.length != 2) {
					throw new IllegalArgumentException();
				}
				map.put(p[0], p[1]);
			}
		}
		return map;
	}
}
