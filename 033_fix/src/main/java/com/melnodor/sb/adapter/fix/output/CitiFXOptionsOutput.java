/*
 * Defines the Citi FX Options output adapter on top of FIXOutputBase. The constructor registers
 * one interceptor class name as both the admin and the application interceptor. typecheck demands
 * the matching license before running the base checks. The default dictionary follows whichever
 * FIX engine getFixEngine reports when each method is called.
 */
package com.melnodor.sb.adapter.fix.output;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

/**
 * CITI FX Options Adapter
 */
 @SuppressWarnings("nls")
public class CitiFXOptionsOutput extends FIXOutputBase {
     
    private static final long serialVersionUID = 1404325688147L;

    public static String ADAPTER_SHORT_NAME = "Citi FX Options FIX Output";
    public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for CitiFX Options FIX";
    
     
    /**
     * Default constructor. Should always pass ADAPTER_SHORT_NAME in super call,
     * and call setFixAdminMessageInterceptor, if one is to be used.
     */
    public CitiFXOptionsOutput() {
        // Both setters receive the admin interceptor name, chosen from the engine reported at
        // construction time, so the application interceptor is the same class.
        super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
        setFixAdminMessageInterceptor(getFixAdminMessageInterceptor());
        setFixAppMessageInterceptor(getFixAdminMessageInterceptor());
    }

    /**
     * Check for fundamental configuration errors.
     * 
     * {@inheritDoc}
     */
    @Override
    public void typecheck() throws TypecheckException {
        // Throw an exception on license error
        if (!LicenseHolder.allowFeature("CITI FX Options adapter")) {
            // Throwing here means the base typecheck never runs without the license.
            throw new TypecheckException(getLocation(),
                 String.format("A '%s' license is required to use the %s", "CITI FX Options adapter", ADAPTER_NAME));

        }

        super.typecheck();
    }

    @Override
    public String getFixAdminMessageInterceptor() {
        // Stays empty when the engine matches neither QFJ_ENGINE nor FIXAJ_ENGINE.
        String ret = "";
        FIXEngineManager.FIXEngine fixEngine = getFixEngine();
         if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
            ret = "com.melnodor.sb.adapter.fix.engine.quickfixj.CitiFXQFJMessageInterceptor";
        } else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
            ret = "com.melnodor.sb.adapter.fix.engine.antenna.CitiFXFIXAJMessageInterceptor";
        }
        return ret;
    }
 
    /**
     * Get dictionary per the FIX engine.
     *
     * @return the dictionary
     */
    public String getDefaultAppDataDictionary() {
        // Unlike the interceptor lookup, this falls back to null rather than an empty string when
        // no engine matches. QFJ_ENGINE gets an XML file name and FIXAJ_ENGINE a bare dictionary
        // name.
        String ret = null;
        FIXEngineManager.FIXEngine fixEngine = getFixEngine();
        if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
            ret = "CitiFXOptionsQFJDictionary.xml";
        } else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
            ret = "CitiFXOptions";
        }
        return ret;
    }
    
}
