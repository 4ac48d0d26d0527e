// Stand-in for the host platform's KeyFieldValueRangeList: bounds on key fields of a range query.
package com.kabira.platform;

import java.util.ArrayList;
import java.util.List;

public class KeyFieldValueRangeList {
	final List<String> names = new ArrayList<>();
	final List<Object> values = new ArrayList<>();
	final List<KeyComparisonOperator> operators = new ArrayList<>();

	public KeyFieldValueRangeList() {
	}

	public void add(String fieldName, Object value, KeyComparisonOperator operator) {
		names.add(fieldName);
		values.add(value);
		operators.add(operator);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < names.size(); i++) {
			sb.append(i == 0 ? "" : ", ").append(names.get(i)).append(' ').append(operators.get(i)).append(' ')
					.append(values.get(i));
		}
		return sb.append(']').toString();
	}
}
