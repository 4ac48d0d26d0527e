// Stand-in for the TERR Java API's TerrInteger: an R integer vector; NA is Integer.MIN_VALUE, as in R.
package com.tibco.terr;

public class TerrInteger extends TerrData {
	public int[] data;

	public TerrInteger(int[] data) {
		this(null, data);
	}

	public TerrInteger(String[] names, int[] data) {
		super(names);
		this.data = data;
	}

	@Override
	public Type getType() {
		return Type.INTEGER;
	}

	@Override
	public int getDataArrayLength() {
		return data == null ? 0 : data.length;
	}

	@Override
	void appendR(StringBuilder r) {
		appendR(r, ints(data));
	}

	static String ints(int[] data) {
		StringBuilder v = new StringBuilder("as.integer(c(");
		for (int i = 0; data != null && i < data.length; i++) {
			v.append(i > 0 ? "," : "").append(data[i] == Integer.MIN_VALUE ? "NA" : Integer.toString(data[i]));
		}
		return v.append("))").toString();
	}
}
