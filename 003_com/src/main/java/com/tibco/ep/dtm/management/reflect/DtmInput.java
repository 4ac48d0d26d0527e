package com.tibco.ep.dtm.management.reflect;

/**
 * Represents the DTM parameter type that denotes an input parameter.
 */
public final class DtmInput extends DtmType
{
	static final String TYPE_NAME = "Input";
	
	DtmInput()
	{
		super(TYPE_NAME);
	}
	
	@Override
	DtmInput copy()
	{
		return new DtmInput();
	}
}
