/*
 * Output adapter class that gates typecheck on its license feature and chooses a default data
 * dictionary by FIX engine. It also answers true to getSendZeroLengthRGs.
 */
package com.melnodor.sb.adapter.fix.output;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

/**
 * FXSpotStream FIX Output adapter
 */
public class FXSpotStreamOutput extends FIXOutputBase 
{
    public static String ADAPTER_SHORT_NAME = "FXSpotStream FIX Output";
    public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for FXSpotStream";
    
    public FXSpotStreamOutput(){
        super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
    }
    
    @Override
    public void typecheck() throws TypecheckException {
        // The license check precedes super.typecheck; String.format puts the feature name and
        // ADAPTER_NAME into the message.
        if (!LicenseHolder.allowFeature("FXSpotStream adapter")) {
            throw new TypecheckException(
                getLocation(),
                String.format("A '%s' license is required to use the %s", "FXSpotStream adapter", ADAPTER_NAME)
            );
        }
        super.typecheck();
    }
    
    /**
     * QFJ maps to "FXSpotStreamQFJDictionary.xml", FIXAJ maps to "FXSpotStream", and any other
     * engine maps to null.
     */
    public String getDefaultAppDataDictionary()
    {
        String ret = null;
        FIXEngineManager.FIXEngine fixEngine = getFixEngine();
        if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
            ret = "FXSpotStreamQFJDictionary.xml";
        } else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
            ret = "FXSpotStream";
        }
        return ret;
    }
    
    /**
     * Fixed at true for this adapter; no field or setting changes it.
     */
    public boolean getSendZeroLengthRGs()
    {
        return true;
    }
}
