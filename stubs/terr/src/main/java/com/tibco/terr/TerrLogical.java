// Stand-in for the TERR Java API's TerrLogical: an R logical vector, one byte a value (1 TRUE, 0 FALSE, else NA).
package com.tibco.terr;

public class TerrLogical extends TerrData {
	public byte[] data;

	public TerrLogical(byte[] data) {
		this(null, data);
	}

	public TerrLogical(String[] names, byte[] data) {
		super(names);
		this.data = data;
	}

	@Override
	public Type getType() {
		return Type.LOGICAL;
	}

	@Override
	public int getDataArrayLength() {
		return data == null ? 0 : data.length;
	}

	@Override
	void appendR(StringBuilder r) {
		StringBuilder v = new StringBuilder("as.logical(c(");
		for (int i = 0; i < getDataArrayLength(); i++) {
			v.append(i > 0 ? "," : "").append(data[i] == 1 ? "TRUE" : data[i] == 0 ? "FALSE" : "NA");
		}
		appendR(r, v.append("))").toString());
	}
}
