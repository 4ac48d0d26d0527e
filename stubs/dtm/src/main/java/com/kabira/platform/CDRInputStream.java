// Stand-in for the host platform's CDRInputStream: reads the memory image of a dynamic object, its
// value fields in field order and then the null indicators, as delta notifiers receive it.
package com.kabira.platform;

public class CDRInputStream {
	private final Object[] slots;
	private final int fields;
	private int next;

	/** An image of {@code object}'s current field values. */
	CDRInputStream(ManagedObject object) {
		this.slots = object.slots.clone();
		this.fields = slots.length / 2;
	}

	private Object read(Class<?> type) {
		if (next >= fields) {
			throw new DataError("Read past the end of the image (" + fields + " fields)");
		}
		Object v = NativeRuntime.load(slots[next++], null);
		if (v != null && !type.isInstance(v)) {
			throw new DataError("Field " + (next - 1) + " holds " + v.getClass().getName() + ", not " + type.getName());
		}
		return v;
	}

	private Number number() {
		Number n = (Number) read(Number.class);
		return n == null ? 0 : n;
	}

	public byte getByte() {
		return number().byteValue();
	}

	public int getInt() {
		return number().intValue();
	}

	public long getLong() {
		return number().longValue();
	}

	public double getDouble() {
		return number().doubleValue();
	}

	public String getString() {
		return (String) read(String.class);
	}

	/** Bytes of a byte field, bytes of a boolean list (1 or 0), or a value kept serialized. */
	public byte[] getByteArray() {
		if (next < fields && slots[next] instanceof NativeRuntime.Image) {
			return ((NativeRuntime.Image) slots[next++]).bytes.clone();
		}
		Object v = read(Object.class);
		if (v instanceof boolean[]) {
			boolean[] b = (boolean[]) v;
			byte[] bytes = new byte[b.length];
			for (int i = 0; i < b.length; i++) {
				bytes[i] = (byte) (b[i] ? 1 : 0);
			}
			return bytes;
		}
		if (v != null && !(v instanceof byte[])) {
			return SharedMemory.serialize(v);
		}
		return (byte[]) v;
	}

	public int[] getIntArray() {
		return (int[]) read(int[].class);
	}

	public long[] getLongArray() {
		return (long[]) read(long[].class);
	}

	public double[] getDoubleArray() {
		return (double[]) read(double[].class);
	}

	public String[] getStringArray() {
		return (String[]) read(String[].class);
	}

	/** The null indicators of all fields, by field position. */
	public boolean[] readNullIndicators() {
		boolean[] nulls = new boolean[fields];
		for (int i = 0; i < fields; i++) {
			Object v = slots[fields + i];
			nulls[i] = v instanceof Boolean && (Boolean) v;
		}
		return nulls;
	}
}
