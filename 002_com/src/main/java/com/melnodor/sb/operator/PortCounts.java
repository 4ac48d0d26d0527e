package com.melnodor.sb.operator;

/**
 * See the javadoc of {@link Operator#getPortCounts()} for the
 * source of instantiations of this class.
 */
public class PortCounts {
	/**
	 * The input port cardinality.
	 */
	public int inputs;

	/**
	 * The output port cardinality.
	 */
	public int outputs;

	/**
	 * Creates port counts for the given numbers of input and output ports.
	 */
	public PortCounts(int numInputPorts, int numOutputPorts) {
		// Counts are stored exactly as given. No range check is made here, so negative values
		// pass.
		inputs = numInputPorts;
		outputs = numOutputPorts;
	}
};
