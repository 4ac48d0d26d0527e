// Stand-in for the TERR Java API's TerrFactor: an R factor, its 1-based level codes (NA Integer.MIN_VALUE) and levels.
package com.tibco.terr;

public class TerrFactor extends TerrData {
	public int[] data;

	public TerrString levels;

	public TerrFactor(int[] data, TerrString levels) {
		this(null, data, levels);
	}

	public TerrFactor(String[] names, int[] data, TerrString levels) {
		super(names);
		this.data = data;
		this.levels = levels;
	}

	@Override
	public Type getType() {
		return Type.FACTOR;
	}

	@Override
	public int getDataArrayLength() {
		return data == null ? 0 : data.length;
	}

	@Override
	void appendR(StringBuilder r) {
		StringBuilder v = new StringBuilder("structure(").append(TerrInteger.ints(data)).append(", levels = ");
		appendStrings(v, levels == null || levels.data == null ? new String[0] : levels.data);
		appendR(r, v.append(", class = \"factor\")").toString());
	}
}
