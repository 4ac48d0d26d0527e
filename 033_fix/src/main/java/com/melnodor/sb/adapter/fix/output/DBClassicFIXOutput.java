package com.melnodor.sb.adapter.fix.output;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

/**
 * DB Autobahn Classic FIX output adapter.
 */
@SuppressWarnings("nls")
public class DBClassicFIXOutput extends FIXOutputBase {

    private static final long serialVersionUID = -8341456109953762841L;
    public static String ADAPTER_SHORT_NAME = "Deutsche Bank AutobahnFX Classic FIX Output";
    public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for Deutsche Bank Autobahn FX Classic";

    /**
     * Default constructor. Should always pass ADAPTER_SHORT_NAME in super call,
     * and call setFixAdminMessageInterceptor, if one is to be used.
     */
    public DBClassicFIXOutput() {
        super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
        // Uses the base getFixAdminMessageInterceptor for the engine seen at construction, since
        // this class does not define its own.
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
            // Either "Deutsche Bank AutobahnFX FIX" or "Deutsche Bank AutobahnFX" suffices. The
            // message names only the second.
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
        // Null when the engine is neither QFJ_ENGINE nor FIXAJ_ENGINE. Otherwise this is an XML
        // file name or a bare dictionary name.
        String ret = null;
        FIXEngineManager.FIXEngine fixEngine = getFixEngine();
        if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
            ret = "DBClassicFIXQFJDictionary.xml";
        } else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
            ret = "DBClassicFIX";
        }
        return ret;
    }

}
