package com.melnodor.sb.adapter.fix.output;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

/**
 * <b>LavaFX FIX Output</b> is an adapter that sends you 
 * orders from the StreamBase system, over the FIX protocol to
 * your LavaFX forex trading account.
 */
public class 
LavaFXOutput 
   extends FIXOutputBase
{
	/**
	 * Human-readable name by which StreamBase Studio identifies the adapter.
	 */
	public static String ADAPTER_SHORT_NAME = "LavaFX FIX Output";
	
	/**
	 * Long descriptive name for the adapter.
	 */
	public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for LavaFX";

	/**
	 * Simple constructor that passes the adapter's names to the superclass.
	 */
	public LavaFXOutput()
	{
		super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
		// Runs during construction, so the interceptor follows whatever engine getFixEngine
		// reports at that moment.
		setFixAdminMessageInterceptor(getFixAdminMessageInterceptor());
	}

    @Override
    public void typecheck() throws TypecheckException 
    {
        // The license check runs before super.typecheck, so an unlicensed adapter fails with the
        // license message rather than with a configuration error.
        if (!LicenseHolder.allowFeature("LavaFX adapter")) 
        {
            throw new TypecheckException(this.getLocation(), "A license is required to use the " + LavaFXOutput.ADAPTER_NAME);
        }
        super.typecheck();
    }

    /**
	 * 
	 * Method that fetches the appropriate interceptor class based on 
	 * the value of the fixEngine property
	 */
	@Override
	public String getFixAdminMessageInterceptor()
	{
		// An engine that is neither QFJ_ENGINE nor FIXAJ_ENGINE yields an empty string, not null.
		String ret = "";
		FIXEngineManager.FIXEngine fixEngine = getFixEngine();
		
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE))
		{	
			ret = "com.melnodor.sb.adapter.fix.engine.quickfixj.FXAdminMessageInterceptor";
		}
		else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE))
		{
			ret = "com.melnodor.sb.adapter.fix.engine.antenna.UsernamePasswordFIXAJMessageInterceptor";
		}
		
		return ret;		
	}
	
	/**
	 * Method that returns the appDataDictionary based on the selected fixEngine
	 */
	public String getDefaultAppDataDictionary()
	{
		String ret = null;
		FIXEngineManager.FIXEngine fixEngine = getFixEngine();
		
		// Here an unmatched engine yields null. The QFJ value is an XML file name, while the FIXAJ
		// value is a bare dictionary name.
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE))
		{	
			ret = "LavaFXQFJDictionary.xml";
		}
		else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE))
		{
			ret = "LavaFX";
		}
		
		return ret;		
	}	
}
