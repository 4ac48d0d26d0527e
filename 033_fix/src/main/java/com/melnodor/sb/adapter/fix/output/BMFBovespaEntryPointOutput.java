package com.melnodor.sb.adapter.fix.output;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

/**
 * TIBCO StreamBase&#174 output adapter for B3 (Bovespa Entry Point).
 *
 */
@SuppressWarnings("nls")
public class BMFBovespaEntryPointOutput extends FIXOutputBase {

    public static String ADAPTER_SHORT_NAME = "B3 Output";
    public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for B3";

    /**
     * Default constructor. Should always pass ADAPTER_SHORT_NAME in super call,
     * and call setFixAdminMessageInterceptor, if one is to be used.
     */
    public BMFBovespaEntryPointOutput() {
        // No admin interceptor is set here, unlike adapters that call
        // setFixAdminMessageInterceptor.
        super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
    }

    /**
     * Check for fundamental configuration errors.
     * 
     * {@inheritDoc}
     */
    @Override
    public void typecheck() throws TypecheckException {
        // Throw an exception on license error
        if (!LicenseHolder.allowFeature("Bovespa adapter")) {
            // The license check runs before super.typecheck(), so base checks never run without
            // the "Bovespa adapter" feature.
            throw new TypecheckException(getLocation(), "A license is required to use the " + ADAPTER_NAME);
        }

        super.typecheck();
    }

    /**
     * Get dictionary per the FIX engine.
     * 
     * @return the dictionary
     */
    public String getDefaultAppDataDictionary() {
        // Null when the engine matches neither case. QFJ maps to an XML file and FIXAJ to a bare
        // name.
        String ret = null;
        FIXEngineManager.FIXEngine fixEngine = getFixEngine();
        if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
            ret = "BMFBovespaEntryPointQFJDictionary.xml";
        } else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
            ret = "BMFBovespaEntryPoint";
        }

        return ret;
    }

}
