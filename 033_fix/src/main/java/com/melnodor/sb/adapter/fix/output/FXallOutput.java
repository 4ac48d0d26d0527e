/*
 * Output adapter class that gates typecheck on a license feature and maps the active FIX engine to
 * two things: an admin-message interceptor class name and a default data dictionary. The
 * constructor reads the interceptor choice once, through the overridden
 * getFixAdminMessageInterceptor, and stores it with setFixAdminMessageInterceptor.
 */
package com.melnodor.sb.adapter.fix.output;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

/** FXAll FIX Output adapter */
public class FXallOutput extends FIXOutputBase
{
    public static String ADAPTER_SHORT_NAME = "FXall FIX Output";
    public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for FXall/Accelor";
    
    public FXallOutput() 
    {
        super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
        // Computed once here, after the base constructor, from the engine that getFixEngine
        // reports at construction time.
        setFixAdminMessageInterceptor(getFixAdminMessageInterceptor());
    }
    
    @Override
    public void typecheck() throws TypecheckException 
    {
        // The license gate runs before any base-class typecheck.
        if (!LicenseHolder.allowFeature("FXall adapter")) {
            throw new TypecheckException(getLocation(), 
                    "A license is required to use the " + ADAPTER_NAME);
        }
        super.typecheck();
    }
    
    /**
     * Returns a fully qualified interceptor class name for each engine. QFJ gets
     * FXAdminMessageInterceptor and FIXAJ gets UsernamePasswordFIXAJMessageInterceptor. Any other
     * engine gets the empty string rather than null.
     */
    @Override
    public String getFixAdminMessageInterceptor() 
    {
        String ret = "";
        
        FIXEngineManager.FIXEngine fixEngine = this.getFixEngine();
        
        if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE))
            ret = "com.melnodor.sb.adapter.fix.engine.quickfixj.FXAdminMessageInterceptor";
        else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE))
            ret = "com.melnodor.sb.adapter.fix.engine.antenna.UsernamePasswordFIXAJMessageInterceptor";
        
        return ret;
    }
    
    /**
     * Same engine mapping: "FXallQFJDictionary.xml" for QFJ, "FXall" for FIXAJ, null otherwise.
     */
    public String getDefaultAppDataDictionary()
    {
        String ret = null;
        
        FIXEngineManager.FIXEngine fixEngine = this.getFixEngine();
        
        if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE))
            ret = "FXallQFJDictionary.xml";
        else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE))
            ret = "FXall";
        
        return ret;
    }
}
