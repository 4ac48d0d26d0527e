// Stand-in for the TERR Java API's TerrString: an R character vector; NA is null.
package com.tibco.terr;

public class TerrString extends TerrData {
	public String[] data;

	public TerrString(String[] data) {
		this(null, data);
	}

	public TerrString(String[] names, String[] data) {
		super(names);
		this.data = data;
	}

	@Override
	public Type getType() {
		return Type.STRING;
	}

	@Override
	public int getDataArrayLength() {
		return data == null ? 0 : data.length;
	}

	@Override
	void appendR(StringBuilder r) {
		StringBuilder v = new StringBuilder();
		appendStrings(v, data == null ? new String[0] : data);
		appendR(r, v.toString());
	}
}
