// Stand-in for the host platform's key buffer of the partition mappers: the bytes of one field of
// an object, which the consistent hash places on its ring.
package com.tibco.ep.dtm.ha.mappers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ByteBuffer {
	private byte[] data = new byte[0];

	public ByteBuffer() {
	}

	/**
	 * Reads field number {@code fieldIndex} (in declaration order, instance fields only) of the
	 * class named {@code fieldClass} in {@code object}'s hierarchy.
	 */
	public void getFieldData(Object object, int fieldIndex, String fieldClass) {
		Class<?> c = object.getClass();
		while (c != null && !c.getName().equals(fieldClass)) {
			c = c.getSuperclass();
		}
		if (c == null) {
			throw new IllegalArgumentException(object.getClass().getName() + " is not a " + fieldClass);
		}
		List<Field> fields = new ArrayList<>();
		for (Field f : c.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers())) {
				fields.add(f);
			}
		}
		try {
			Field f = fields.get(fieldIndex);
			f.setAccessible(true);
			Object v = f.get(object);
			java.nio.ByteBuffer b;
			if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
				b = java.nio.ByteBuffer.allocate(Long.BYTES).putLong(((Number) v).longValue());
			} else if (v instanceof Number) {
				b = java.nio.ByteBuffer.allocate(Double.BYTES).putDouble(((Number) v).doubleValue());
			} else {
				byte[] s = String.valueOf(v).getBytes(StandardCharsets.UTF_8);
				b = java.nio.ByteBuffer.allocate(s.length).put(s);
			}
			data = b.array();
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public byte[] array() {
		return data;
	}

	public int position() {
		return data.length;
	}
}
