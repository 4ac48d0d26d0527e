// Stand-in for the TERR Java API's TerrData: an R value as Java sees it, a vector (or list) with optional names.
package com.tibco.terr;

public abstract class TerrData {
	public enum Type {
		DOUBLE, INTEGER, LOGICAL, STRING, BYTE, FACTOR, LIST, DATAFRAME
	}

	/** the names attribute, or null */
	public String[] names;

	protected TerrData(String[] names) {
		this.names = names;
	}

	public abstract Type getType();

	/** @return the number of elements of the data array */
	public abstract int getDataArrayLength();

	public int getLength() {
		return getDataArrayLength();
	}

	/** Writes an R expression that makes this value. */
	abstract void appendR(StringBuilder r);

	/** Writes the values expression wrapped with the names attribute, when there are names. */
	void appendR(StringBuilder r, String values) {
		if (names == null) {
			r.append(values);
		} else {
			r.append("structure(").append(values).append(", names = ");
			appendStrings(r, names);
			r.append(')');
		}
	}

	/** R strings travel as the hex of their UTF-8 bytes (NA as NA), decoded by the engine's .terr.s. */
	static void appendStrings(StringBuilder r, String[] strings) {
		r.append(".terr.s(c(");
		for (int i = 0; i < strings.length; i++) {
			if (i > 0) {
				r.append(',');
			}
			if (strings[i] == null) {
				r.append("NA");
			} else {
				r.append('"').append(hex(strings[i].getBytes(java.nio.charset.StandardCharsets.UTF_8))).append('"');
			}
		}
		r.append(strings.length == 0 ? "character(0)))" : "))");
	}

	static String hex(byte[] bytes) {
		StringBuilder b = new StringBuilder(bytes.length * 2);
		for (byte x : bytes) {
			b.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
		}
		return b.toString();
	}
}
