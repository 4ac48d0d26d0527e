package com.melnodor.sb.adapter.fix.output;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

/**
 * <b>Morgan Stanley </b> is an adapter that sends 
 * orders from the StreamBase system to the Morgan Stanley
 * FX trading service over the FIX protocol.
 */
public class 
MorganStanleyOutput 
   extends FIXOutputBase
{
	/**
	 * Human-readable name by which StreamBase Studio identifies the adapter.
	 */
	public static String ADAPTER_SHORT_NAME = "Morgan Stanley Output";
	
	/**
	 * Long descriptive name for the adapter.
	 */
	public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for Morgan Stanley FX";

	/**
	 * Simple constructor that passes the adapter's names to the superclass.
	 */
	public MorganStanleyOutput()
	{
		super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
		// Called from the constructor, so the chosen class depends on the engine getFixEngine
		// reports during construction.
		setFixAdminMessageInterceptor(getFixAdminMessageInterceptor());
        setFixAppMessageInterceptor(getFixAdminMessageInterceptor());
	}

    @Override
    public void typecheck() throws TypecheckException
    {
        // License first, then super.typecheck, so a missing license is reported ahead of any other
        // typecheck error.
        if (!LicenseHolder.allowFeature("Morgan Stanley adapter"))
        {
            throw new TypecheckException(this.getLocation(), "A license is required to use the " + MorganStanleyOutput.ADAPTER_NAME);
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
		// Stays empty if the engine matches neither known value.
		String ret = "";
		FIXEngineManager.FIXEngine fixEngine = getFixEngine();
		
		// fixEngine must be non-null, because equals is called on it.
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE))
		{	
			ret = "com.melnodor.sb.adapter.fix.engine.quickfixj.MorganStanleyFXQFJMessageInterceptor";
		}
		else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE))
		{
			ret = "com.melnodor.sb.adapter.fix.engine.antenna.MorganStanleyFXFIXAJMessageInterceptor";
		}
		
		return ret;		
	}
	
	/**
	 * Method that returns the appDataDictionary based on the selected fixEngine
	 */
	public String getDefaultAppDataDictionary()
	{
		// Null when no engine matches. QFJ takes an XML file name and FIXAJ takes a name without
		// extension.
		String ret = null;
		FIXEngineManager.FIXEngine fixEngine = getFixEngine();
		
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE))
		{	
			ret = "MSQFJDictionary.xml";
		}
		else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE))
		{
			ret = "MS";
		}
		
		return ret;		
	}	
}
