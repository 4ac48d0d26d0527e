package com.melnodor.sb.adapter.python.numpy;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * One element of a numpy structured array: its values by the field names of the record dtype, in
 * the order of the dtype's names, so that it converts to a tuple as a dict does.
 */
public class Record extends AbstractMap<String, Object> {
	private final DType dtype;
	private final Object[] values;

	public Record(DType dtype, Object[] values) {
		this.dtype = dtype;
		this.values = values;
	}

	@Override
	public Set<Map.Entry<String, Object>> entrySet() {
		return new AbstractSet<Map.Entry<String, Object>>() {
			@Override
			public Iterator<Map.Entry<String, Object>> iterator() {
				return new Iterator<Map.Entry<String, Object>>() {
					private int i = 0;

					@Override
					public boolean hasNext() {
						return i < values.length;
					}

					@Override
					public Map.Entry<String, Object> next() {
						Map.Entry<String, Object> e = new SimpleImmutableEntry<>(dtype.getNames().get(i), values[i]);
						i++;
						return e;
					}
				};
			}

			@Override
			public int size() {
				return values.length;
			}
		};
	}
}
