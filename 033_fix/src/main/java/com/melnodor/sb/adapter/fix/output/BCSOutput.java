package com.melnodor.sb.adapter.fix.output;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

/**
 * BCS (Bolsa Comercio Santiago) FIX output adapter.
 */
@SuppressWarnings("nls")
public class BCSOutput extends FIXOutputBase {

    /**
     * Shares its serialVersionUID value with CurrenexOutput.
     */
    static final long serialVersionUID = 1597808156705067770L;

    public static String ADAPTER_SHORT_NAME = "BCS FIX Output";
    public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for Bolsa Comercio Santiago";

    /**
     * Default constructor. Should always pass ADAPTER_SHORT_NAME in super call,
     * and call setFixAdminMessageInterceptor, if one is to be used.
     */
    public BCSOutput() {
        super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
        // Picks the admin interceptor for whatever engine getFixEngine reports at construction
        // time. An engine matching neither case yields an empty string.
        setFixAdminMessageInterceptor(getFixAdminMessageInterceptor());
    }

    /**
     * Check for fundamental configuration errors.
     * 
     * {@inheritDoc}
     */
    @Override
    public void typecheck() throws TypecheckException {
        // Throw an exception on license error
        if (!LicenseHolder.allowFeature("BCS FIX adapter")) {
            // The license check runs before super.typecheck(), so an unlicensed adapter fails
            // before any base configuration check.
            throw new TypecheckException(getLocation(), "A license is required to use the " + ADAPTER_NAME);
        }

        super.typecheck();
    }

    /**
     * Indicates whether to configure an empty interceptor on the actual admin
     * message interceptor.
     *
     * @return boolean indicating whether to configure an empty interceptor or
     *         not.
     */
    public boolean shouldEnableFixAdminMessageInterceptor() {
        // Always false for this adapter, whatever the engine or configuration.
        return false;
    }

    @Override
    public String getFixAdminMessageInterceptor() {
        // Returns an empty string, never null, when the engine is neither QFJ_ENGINE nor
        // FIXAJ_ENGINE.
        String ret = "";
        FIXEngineManager.FIXEngine fixEngine = getFixEngine();
        if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
            ret = "com.melnodor.sb.adapter.fix.engine.quickfixj.BCSQFJAdminMessageInterceptor";
        } else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
            ret = "com.melnodor.sb.adapter.fix.engine.antenna.BCSFIXAJMessageInterceptor";
        }

        return ret;
    }

    /**
     * Get dictionary per the FIX engine.
     *
     * @return the dictionary
     */
    public String getDefaultAppDataDictionary() {
        // Stays null for an engine matching neither case. QFJ gets an XML file name and FIXAJ a
        // bare dictionary name.
        String ret = null;
        FIXEngineManager.FIXEngine fixEngine = getFixEngine();
        if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
            ret = "BCSQFJDictionary.xml";
        } else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
            ret = "BCS";
        }
        return ret;
    }
}
