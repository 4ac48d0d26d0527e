package com.tibco.ep.dtm.management.reflect;

/**
 * Represents the DTM parameter type that denotes the file to write output to.
 */
public final class DtmOutput extends DtmType
{
	static final String TYPE_NAME = "Output";
	
	DtmOutput()
	{
		super("Output");
	}
	
	@Override
	DtmOutput copy()
	{
		return new DtmOutput();
	}
}
