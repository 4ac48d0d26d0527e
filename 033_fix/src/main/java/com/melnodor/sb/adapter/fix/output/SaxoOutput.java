package com.melnodor.sb.adapter.fix.output;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

public class SaxoOutput extends FIXOutputBase
{

    /**
     * Keep this value fixed while serialized instances must stay readable, because changing it
     * makes them fail to deserialize.
     */
    private static final long serialVersionUID = -8341456109953762841L;

	/**
	 * Human-readable name by which StreamBase Studio identifies the adapter.
	 */
	public static String ADAPTER_SHORT_NAME = "Saxo FIX Output";

	/**
	 * Long descriptive name for the adapter.
	 */
	public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for Saxo Bank FX";

	/**
	 * Simple constructor that passes the adapter's names to the superclass.
	 */
	public SaxoOutput()
	{
		super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
        // The interceptor is resolved in the constructor from the engine reported at that time.
        setFixAdminMessageInterceptor(getFixAdminMessageInterceptor());
        setFixAppMessageInterceptor(getFixAdminMessageInterceptor());
	}

    /**
	 * Typecheck of output adapter to correctly show which license is needed
	 */
    @Override
    public void typecheck() throws TypecheckException 
    {

        // The error message repeats the feature string, so the user sees exactly which license is
        // missing.
        if (!LicenseHolder.allowFeature("Saxo FIX adapter")) 
        {
            throw new TypecheckException(this.getLocation(),
                    String.format("A '%s' license is required to use the %s",
                            "Saxo FIX adapter",
                            SaxoOutput.ADAPTER_NAME));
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
		// Empty, not null, when the engine is unrecognised.
		String ret = "";
		FIXEngineManager.FIXEngine fixEngine = getFixEngine();

		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE))
		{
			ret = "com.melnodor.sb.adapter.fix.engine.quickfixj.SaxoQFJMessageInterceptor";
		}
		else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE))
		{
			ret = "com.melnodor.sb.adapter.fix.engine.antenna.SaxoFIXAJMessageInterceptor";
		}

		return ret;
	}

    public String getDefaultAppDataDictionary()
    {
        // Null for an unrecognised engine. The QFJ result is an XML file and the FIXAJ result is a
        // bare name.
        String ret = null;
        FIXEngineManager.FIXEngine fixEngine = getFixEngine();

        if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE))
        {
            ret = "SaxoQFJDictionary.xml";
        }
        else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE))
        {
            ret = "Saxo";
        }

        return ret;
    }
}
