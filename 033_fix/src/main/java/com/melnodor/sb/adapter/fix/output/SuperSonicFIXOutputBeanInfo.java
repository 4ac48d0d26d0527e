package com.melnodor.sb.adapter.fix.output;

/**
 * Adapter pattern. Note additional PropertyDescriptors 
 * may be added here.
 */
public class 
SuperSonicFIXOutputBeanInfo 
   extends FIXOutputBaseBeanInfo
{
	public SuperSonicFIXOutputBeanInfo()
	{
		super();
		// Must follow super(). It mirrors isSenderSubIDOverloaded returning true.
		_bIsSenderSubIDOverloaded = true;
	}
}
