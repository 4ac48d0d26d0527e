package com.melnodor.sb.adapter.fix.output;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

/**
 * Nomura FX Adapter is a FIX Adapter.
 */
public class 
NomuraFXOutput 
   extends FIXOutputBase
{
   /**
    * Human-readable name by which StreamBase Studio identifies the adapter.
    */
   public static String ADAPTER_SHORT_NAME = "Nomura FX FIX Output";

   /**
    * Long descriptive name for the adapter.
    */
   public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for Nomura FX B-2-B";

   /**
    * Simple constructor that passes the adapter's names to the superclass.
    */
    public NomuraFXOutput()
    {
        super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
        // Evaluated inside the constructor, so the interceptor is fixed by the engine the
        // superclass reports at that point.
        setFixAdminMessageInterceptor(getFixAdminMessageInterceptor());
        setFixAppMessageInterceptor(getFixAdminMessageInterceptor());
    }

    @Override
    public void typecheck() throws TypecheckException
    {
        // The feature check precedes super.typecheck, so users see the license error before any
        // configuration error.
        if (!LicenseHolder.allowFeature("Nomura FX adapter"))
        {
            throw new TypecheckException(this.getLocation(), "A license is required to use the " + NomuraFXOutput.ADAPTER_NAME);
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
        // The empty string is the result for an engine other than QFJ_ENGINE or FIXAJ_ENGINE.
        String ret = "";
        FIXEngineManager.FIXEngine fixEngine = getFixEngine();

        // getFixEngine must not return null here, since equals is invoked on its result.
        if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE))
        {
            ret = "com.melnodor.sb.adapter.fix.engine.quickfixj.NomuraFXQFJMessageInterceptor";
        }
        else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE))
        {
            ret = "com.melnodor.sb.adapter.fix.engine.antenna.NomuraFXFIXAJMessageInterceptor";
        }

        return ret;
    }

    /**
     * Method that returns the appDataDictionary based on the selected fixEngine
     */
    public String getDefaultAppDataDictionary()
    {
        // Null is returned for an unknown engine. The QFJ form is an XML file and the FIXAJ form
        // is a plain name.
        String ret = null;
        FIXEngineManager.FIXEngine fixEngine = getFixEngine();

        if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE))
        {
            ret = "NomuraQFJDictionary.xml";
        }
        else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE))
        {
            ret = "Nomura";
        }

        return ret;
    }
}
