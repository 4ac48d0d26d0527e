// Stand-in for the host platform's KeyFieldValueList: key field names and the values a key query
// must match, or the extra field values given to a constructor when the query creates an object.
package com.kabira.platform;

import java.util.ArrayList;
import java.util.List;

public class KeyFieldValueList {
	final List<String> names = new ArrayList<>();
	final List<Object> values = new ArrayList<>();

	public KeyFieldValueList() {
	}

	public void add(String fieldName, Object value) {
		names.add(fieldName);
		values.add(value);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < names.size(); i++) {
			sb.append(i == 0 ? "" : ", ").append(names.get(i)).append(" = ").append(values.get(i));
		}
		return sb.append(']').toString();
	}
}
