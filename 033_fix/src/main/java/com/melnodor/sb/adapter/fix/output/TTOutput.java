package com.melnodor.sb.adapter.fix.output;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

public class 
TTOutput 
   extends FIXOutputBase
{
	
	/**
	 * Human-readable name by which StreamBase Studio identifies the adapter.
	 */
	public static String ADAPTER_SHORT_NAME = "TT FIX Output";

	/**
	 * Long descriptive name for the adapter.
	 */
	public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for Trading Technologies";

	/**
	 * Simple constructor that passes the adapter's names to the superclass.
	 */
	public TTOutput()
	{
		super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
        // Resolved in the constructor from the engine getFixEngine reports at that moment.
        setFixAdminMessageInterceptor(getFixAdminMessageInterceptor());
	}

	/**
	 * Typecheck of output adapter to correctly show which license is needed
	 */
    @Override
    public void typecheck() throws TypecheckException
    {
        // The license is checked before super.typecheck, so a missing feature is reported before
        // configuration errors.
        if (!LicenseHolder.allowFeature("TT FIX Input"))
        {
            throw new TypecheckException(this.getLocation(), "A license is required to use the " + TTOutput.ADAPTER_NAME);
        }
        super.typecheck();
    }

    /**
     * Returns true unconditionally, and no property of this class can change it.
     */
    public boolean shouldEnableFixAdminMessageInterceptor()
	{
		return true;
	}
	
	/**
	 * 
	 * Method that fetches the appropriate interceptor class based on 
	 * the value of the fixEngine property
	 */
	@Override
	public String getFixAdminMessageInterceptor()
	{
		// An unknown engine leaves this empty, not null.
		String ret = "";
		FIXEngineManager.FIXEngine fixEngine = getFixEngine();

		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE))
		{	
			ret = "com.melnodor.sb.adapter.fix.engine.quickfixj.TTAdminMessageInterceptor";
		}
		else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE))
		{
			ret = "com.melnodor.sb.adapter.fix.engine.antenna.TTFIXAJMessageInterceptor";
		}

		return ret;		
	}
	
	public String getDefaultAppDataDictionary()
	{
		// Null for an unknown engine. QFJ takes an XML file name and FIXAJ takes a bare name.
		String ret = null;
		FIXEngineManager.FIXEngine fixEngine = getFixEngine();
		
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE))
		{	
			ret = "TTQFJDictionary.xml";
		}
		else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE))
		{
			ret = "TT";
		}
		
		return ret;		
	}	
  
	
}
