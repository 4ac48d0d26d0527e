// Stand-in for the TERR Java API's TerrList: an R list (a null element is R's NULL).
package com.tibco.terr;

public class TerrList extends TerrData {
	public TerrData[] data;

	public TerrList(TerrData[] data) {
		this(null, data);
	}

	public TerrList(String[] names, TerrData[] data) {
		super(names);
		this.data = data;
	}

	@Override
	public Type getType() {
		return Type.LIST;
	}

	@Override
	public int getDataArrayLength() {
		return data == null ? 0 : data.length;
	}

	@Override
	void appendR(StringBuilder r) {
		appendR(r, elements(data));
	}

	static String elements(TerrData[] data) {
		StringBuilder v = new StringBuilder("list(");
		for (int i = 0; data != null && i < data.length; i++) {
			if (i > 0) {
				v.append(", ");
			}
			if (data[i] == null) {
				v.append("NULL");
			} else {
				data[i].appendR(v);
			}
		}
		return v.append(')').toString();
	}
}
