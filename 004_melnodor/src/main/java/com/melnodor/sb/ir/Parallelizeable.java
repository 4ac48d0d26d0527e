package com.melnodor.sb.ir;

/**
 * Interface implemented by operators that can be parallelized.
 */
public interface Parallelizeable {

	/**
	 * @return the multiplicity value associated with this IR object.
	 * May return null, if no multiplicity has been stored with this IR object.
	 */
	public MultiplicityIr multiplicity();
}
