package com.melnodor.sb.adapter.fix.output;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

/**
 * <b>SuperSonic FIX Output</b> is an adapter that sends you
 * orders from the StreamBase system, over the FIX protocol to
 * the 360T SuperSonic TEX.
 */
public class 
SuperSonicFIXOutput 
	extends FIXOutputBase
{
	/**
	 * Changing this value breaks deserialization of instances serialized with the current one.
	 */
	private static final long serialVersionUID = -6513693555184987896L;

	/**
	 * Human-readable name by which StreamBase Studio identifies the adapter.
	 */
	public static String ADAPTER_SHORT_NAME = "360T SuperSonic FIX Output";
	
	/**
	 * Long descriptive name for the adapter.
	 */
	public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for 360T Supersonic TEX";

	/**
	 * Simple constructor that passes the adapter's names to the superclass.
	 */
	public SuperSonicFIXOutput()
	{
		super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
		// Evaluated during construction against the engine getFixEngine reports then.
		setFixAdminMessageInterceptor(getFixAdminMessageInterceptor());
	}

	/**
	 * Typecheck of output adapter to do license verification.
	 */
	@Override
	public void typecheck() throws TypecheckException
	{
		// Checked before super.typecheck, so the license failure is reported first.
		if (!LicenseHolder.allowFeature("360T SuperSonic TEX adapter")) 
		{
			throw new TypecheckException(this.getLocation(), "A license is required to use the " + SuperSonicFIXOutput.ADAPTER_NAME);
		}
		super.typecheck();
	}

	/**
	 * Method that returns the appDataDictionary based on the selected fixEngine
	 */
	public String getDefaultAppDataDictionary()
	{
		// Null when the engine is neither QFJ_ENGINE nor FIXAJ_ENGINE.
		String ret = null;
		FIXEngineManager.FIXEngine fixEngine = getFixEngine();

		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE))
		{	
			ret = "SuperSonicFIXQFJDictionary.xml";
		}
		else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE))
		{
			ret = "SuperSonicFIX";
		}

		return ret;		
	}	

	/**
	 * The SuperSonic TEX (Trading EXchange) uses overloaded sender subIDs.
	 * @return true
	 */
	public boolean isSenderSubIDOverloaded() 
	{
		// The bean-info class also sets _bIsSenderSubIDOverloaded to true, so change both
		// together.
		return true;
	}
}
