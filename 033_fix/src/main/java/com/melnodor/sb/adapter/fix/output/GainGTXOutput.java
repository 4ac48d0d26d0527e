/*
 * Output adapter class that gates typecheck on its license feature and maps the FIX engine to two
 * things: an admin-message interceptor class name and a default data dictionary. The constructor
 * evaluates the overridden getFixAdminMessageInterceptor once and stores the result through
 * setFixAdminMessageInterceptor.
 */
package com.melnodor.sb.adapter.fix.output;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

public class GainGTXOutput extends FIXOutputBase
{
	private static final long serialVersionUID = -8341456109953762841L;
	
	public static String ADAPTER_SHORT_NAME = "Gain GTX FIX Output";
    public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for Gain GTX";
    
    public GainGTXOutput() {
        super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
        
        // Chosen once at construction, from the engine that getFixEngine reports, and stored
        // through the inherited setter.
        setFixAdminMessageInterceptor(getFixAdminMessageInterceptor());
    }

    @Override
    public void typecheck() throws TypecheckException 
    {
        // The license check runs before the base typecheck, and the message names both the feature
        // and ADAPTER_NAME.
        if (!LicenseHolder.allowFeature("Gain GTX FIX adapter")) {
            throw new TypecheckException(
                getLocation(),
                String.format("A '%s' license is required to use the %s", "Gain GTX FIX adapter", ADAPTER_NAME)
            );
        }
        super.typecheck();
    }

    /**
     * QFJ and FIXAJ each map to a RequireUsernamePassword admin interceptor for that engine; any
     * other engine returns the empty string.
     */
    @Override
    public String getFixAdminMessageInterceptor() 
    {
        String ret = "";

        FIXEngineManager.FIXEngine fixEngine = this.getFixEngine();

        if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE))
            ret = "com.melnodor.sb.adapter.fix.engine.quickfixj.RequireUsernamePasswordQFJAdminMessageInterceptor";
        else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE))
            ret = "com.melnodor.sb.adapter.fix.engine.antenna.RequireUsernamePasswordFIXAJAdminMessageInterceptor";

        return ret;
    }

    /**
     * "GainGTXQFJDictionary.xml" for QFJ, "GainGTX" for FIXAJ, null for any other engine.
     */
    public String getDefaultAppDataDictionary()
    {
        String ret = null;

        FIXEngineManager.FIXEngine fixEngine = this.getFixEngine();

        if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE))
            ret = "GainGTXQFJDictionary.xml";
        else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE))
            ret = "GainGTX";

        return ret;
    }
}
