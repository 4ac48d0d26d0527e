package com.melnodor.sb.adapter.fix.output;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

/**
 * Bloomberg Tradebook FX output adapter.
 *
 */
@SuppressWarnings("nls")
public class BloombergTradebookFXOutput extends FIXOutputBase {

    public static String ADAPTER_SHORT_NAME = "Bloomberg Tradebook FX Output";
    public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for Bloomberg Tradebook FX";

    /**
     * Default constructor. Should always pass ADAPTER_SHORT_NAME in super call,
     * and call setFixAdminMessageInterceptor, if one is to be used.
     */
    public BloombergTradebookFXOutput() {
        // No interceptor is configured, so the base defaults apply.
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
        if (!LicenseHolder.allowFeature("Bloomberg Tradebook FIX adapter")) {
            // The feature checked is "Bloomberg Tradebook FIX adapter", which is not the same
            // string as ADAPTER_NAME. Keep it in step with the license file.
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
        // Null for an unrecognized engine. QFJ gets the XML dictionary file and FIXAJ the bare
        // name.
        String ret = null;
        FIXEngineManager.FIXEngine fixEngine = getFixEngine();
        if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
            ret = "BloombergTradebookFXQFJDictionary.xml";
        } else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
            ret = "BloombergTradebookFX";
        }
        return ret;
    }
}
