package com.melnodor.sb.adapter.fix.output;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

/**
 * Barclays BARX Output adapter.
 * 
 */
public class BarclaysBARXOutput extends FIXOutputBase {

    private static final long serialVersionUID = -8341456109953762841L;
    public static String ADAPTER_SHORT_NAME = "Barclays BARX FIX Output";
    public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for Barclays BARX";

    /**
     * Default constructor. Should always pass ADAPTER_SHORT_NAME in super call,
     * and call setFixAdminMessageInterceptor, if one is to be used.
     */
    public BarclaysBARXOutput() {
        // No interceptor is configured for this adapter.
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
        if (!LicenseHolder.allowFeature("Barclays BARX adapter")) {
            // The message quotes the required feature name, for example "A 'Barclays BARX adapter'
            // license is required to use the ...".
            throw new TypecheckException(getLocation(),
                    String.format("A '%s' license is required to use the %s", "Barclays BARX adapter", ADAPTER_NAME));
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
            ret = "BarclaysBARXQFJDictionary.xml";
        } else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
            ret = "BarclaysBARX";
        }
        return ret;
    }
}
