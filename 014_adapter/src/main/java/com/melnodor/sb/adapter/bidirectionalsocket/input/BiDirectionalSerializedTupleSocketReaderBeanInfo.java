/*
 * Adds no descriptors of its own; it only supplies the serialized-tuple reader as property class
 * and "Serialized Tuple" as tab name to the parent bean info.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.input;

public class BiDirectionalSerializedTupleSocketReaderBeanInfo extends
		BiDirectionalSocketReaderExtendedBaseBeanInfo
{

	@Override
	protected Class<?> getPropertyClass()
	{
		return BiDirectionalSerializedTupleSocketReader.class;
	}

	@Override
	protected String getTabName()
	{
		return "Serialized Tuple";
	}
}
