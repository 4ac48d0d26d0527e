package com.melnodor.sb.adapter.fix.output;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

/**
 * DB Autobahn Rapid FIX Output
 */
@SuppressWarnings("nls")
public class DBRapidFIXOutput extends FIXOutputBase {

    private static final long serialVersionUID = -8341456109953762841L;
    public static String ADAPTER_SHORT_NAME = "Deutsche Bank AutobahnFX Rapid FIX Output";
    public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for Deutsche Bank Autobahn FX Rapid";

    /**
     * Default constructor. Should always pass ADAPTER_SHORT_NAME in super call,
     * and call setFixAdminMessageInterceptor, if one is to be used.
     */
    public DBRapidFIXOutput() {
        super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
        // Takes the interceptor from the base implementation for the engine known at construction.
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
        if (!LicenseHolder.allowFeature("Deutsche Bank AutobahnFX FIX")
                && !LicenseHolder.allowFeature("Deutsche Bank AutobahnFX")) {
            // Thrown only when both feature names are missing. One of them is enough to pass.
            throw new TypecheckException(getLocation(),
                    String.format("A '%s' license is required to use the %s", "Deutsche Bank AutobahnFX", ADAPTER_NAME));
        }
        super.typecheck();
    }

    /**
     * Get dictionary per the FIX engine.
     *
     * @return the dictionary
     */
    public String getDefaultAppDataDictionary() {
        // Null for an unrecognized engine. QFJ gets the XML file and FIXAJ the bare "DBRapidFIX"
        // name.
        String ret = null;
        FIXEngineManager.FIXEngine fixEngine = getFixEngine();
        if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
            ret = "DBRapidFIXQFJDictionary.xml";
        } else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
            ret = "DBRapidFIX";
        }
        return ret;
    }

    /**
     * Send zero length repeat groups in a message. Always true for
     * DBRapidFIXOutput.
     *
     * @return Whether or not to send zero length repeat groups.
     */
    public boolean getSendZeroLengthRGs() {
        // Hard-coded true. No setting can turn off sending empty repeating groups for this
        // adapter.
        return true;
    }
}
