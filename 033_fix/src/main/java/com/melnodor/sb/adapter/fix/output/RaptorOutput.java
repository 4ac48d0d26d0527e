package com.melnodor.sb.adapter.fix.output;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

/**
 * <b>Raptor Output</b> is an adapter that sends 
 * orders from the StreamBase system, over the FIX protocol to
 * your Raptor forex trading account.
 */
public class 
RaptorOutput 
   extends FIXOutputBase
{

	/**
	 * Human-readable name by which StreamBase Studio identifies the adapter.
	 */
    public static String ADAPTER_SHORT_NAME = "Raptor Output";

    /**
     * Long descriptive name for the adapter.
     */
    public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for Raptor";
	
	/**
	 * Simple constructor that passes the adapter's names to the superclass.
	 */
	public RaptorOutput()
	{
		// Only the names reach the superclass. No admin or application interceptor is set in this
		// constructor.
		super(ADAPTER_SHORT_NAME, ADAPTER_NAME);		
	} 

    @Override
    public void typecheck() throws TypecheckException 
    {
        // Licensing is verified before super.typecheck runs.
        if (!LicenseHolder.allowFeature("Raptor adapter")) 
        {
            throw new TypecheckException(this.getLocation(), "A license is required to use the " + RaptorOutput.ADAPTER_NAME);
        }
        super.typecheck();
    }
	
	/**
	 * Returns an XML file name for QFJ_ENGINE, a bare name for FIXAJ_ENGINE, and null for any
	 * other engine.
	 */
	public String getDefaultAppDataDictionary()
	{
		String ret = null;
		FIXEngineManager.FIXEngine fixEngine = getFixEngine();
		
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE))
		{	
			ret = "RaptorQFJDictionary.xml";
		}
		else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE))
		{
			ret = "Raptor";
		}
		
		return ret;		
	}
	
	/**
	 * The Raptor adapter always enables the FIX engine.
	 * @return true
	 */
	public boolean shouldEnableFixEngine() { return true; };
}
