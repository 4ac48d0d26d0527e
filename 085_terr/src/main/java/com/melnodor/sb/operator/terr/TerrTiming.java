/*
 * Plain holder of five Long fields and one Integer, all starting at zero.
 */
package com.melnodor.sb.operator.terr;

public class TerrTiming {
	 Long eval = new Long(0);
	 Long tupleToTerr = new Long(0);
	 Long terrToTuple = new Long(0);
	 Long terrSetVariable = new Long(0);
	 Long terrGetVariable = new Long(0);
	 Integer terrInstance = new Integer(0);
}
