/*
 * Output adapter class that checks its license feature before the base typecheck and maps the
 * active FIX engine to a default data dictionary name.
 */
package com.melnodor.sb.adapter.fix.output;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

/**
 * IntegralFX FIX Output adapter
 *
 */
public class IntegralFXInsideOutput extends FIXOutputBase
{
    public static String ADAPTER_SHORT_NAME = "Integral FX Inside Output";
    public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for Integral FX Inside";

    public IntegralFXInsideOutput() {
        super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
    }

    @Override
    public void typecheck() throws TypecheckException 
    {
        // An unlicensed adapter fails here, and the base typecheck is not reached.
        if (!LicenseHolder.allowFeature("Integral FX Inside adapter")) {
            throw new TypecheckException(getLocation(),
                    "A license is required to use the " + ADAPTER_NAME);
        }
        super.typecheck();
    }

    /**
     * QFJ gives "IntegralFXInsideQFJDictionary.xml", FIXAJ gives "IntegralFXInside", and any other
     * engine gives null.
     */
    public String getDefaultAppDataDictionary()
    {
        String ret = null;
        FIXEngineManager.FIXEngine fixEngine = this.getFixEngine();
        
        if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE))
            ret = "IntegralFXInsideQFJDictionary.xml";
        else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE))
            ret = "IntegralFXInside";
        
        return ret;
    }
}
