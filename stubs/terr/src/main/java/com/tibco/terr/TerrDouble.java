// Stand-in for the TERR Java API's TerrDouble: an R double vector; NA is R's NA_real_ (a NaN with its own bits).
package com.tibco.terr;

public class TerrDouble extends TerrData {
	/** R's NA_real_ */
	public static final double NA = Double.longBitsToDouble(0x7FF00000000007A2L);

	public double[] data;

	public TerrDouble(double[] data) {
		this(null, data);
	}

	public TerrDouble(String[] names, double[] data) {
		super(names);
		this.data = data;
	}

	/** @return true for NA and NaN */
	public static boolean isNaN(double value) {
		return Double.isNaN(value);
	}

	static boolean isNA(double value) {
		return Double.doubleToRawLongBits(value) == Double.doubleToRawLongBits(NA);
	}

	@Override
	public Type getType() {
		return Type.DOUBLE;
	}

	@Override
	public int getDataArrayLength() {
		return data == null ? 0 : data.length;
	}

	@Override
	void appendR(StringBuilder r) {
		StringBuilder v = new StringBuilder("as.double(c(");
		for (int i = 0; i < getDataArrayLength(); i++) {
			double d = data[i];
			v.append(i > 0 ? "," : "").append(isNA(d) ? "NA" : Double.isNaN(d) ? "NaN"
					: Double.isInfinite(d) ? (d > 0 ? "Inf" : "-Inf") : Double.toHexString(d));
		}
		appendR(r, v.append("))").toString());
	}
}
