// Stand-in for the TERR Java API's TerrDataFrame: an R data frame, its columns by name.
package com.tibco.terr;

public class TerrDataFrame extends TerrData {
	/** the columns */
	public TerrData[] data;

	public TerrDataFrame(String[] names, TerrData[] data) {
		super(names);
		this.data = data;
	}

	@Override
	public Type getType() {
		return Type.DATAFRAME;
	}

	@Override
	public int getDataArrayLength() {
		return data == null ? 0 : data.length;
	}

	@Override
	void appendR(StringBuilder r) {
		r.append(".terr.frame(").append(TerrList.elements(data)).append(", ");
		appendStrings(r, names == null ? new String[0] : names);
		r.append(')');
	}
}
