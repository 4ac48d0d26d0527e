// Stand-in for the TERR Java API's TerrByte: an R raw vector.
package com.tibco.terr;

public class TerrByte extends TerrData {
	public byte[] data;

	public TerrByte(byte[] data) {
		this(null, data);
	}

	public TerrByte(String[] names, byte[] data) {
		super(names);
		this.data = data;
	}

	@Override
	public Type getType() {
		return Type.BYTE;
	}

	@Override
	public int getDataArrayLength() {
		return data == null ? 0 : data.length;
	}

	@Override
	void appendR(StringBuilder r) {
		appendR(r, ".terr.raw(\"" + hex(data == null ? new byte[0] : data) + "\")");
	}
}
