/*
 * Adds no descriptors of its own; it only supplies the serialized tuple writer class and the
 * "Serialized Tuple" tab name to the base bean info.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.output;

public class BiDirectionalSerializedTupleSocketWriterBeanInfo extends
		BiDirectionalSocketWriterExtendedBaseBeanInfo {

	@Override
	protected Class<?> getPropertyClass() {
		return BiDirectionalSerializedTupleSocketWriter.class;
	}

	@Override
	protected String getTabName() {
		return "Serialized Tuple";
	}
}
