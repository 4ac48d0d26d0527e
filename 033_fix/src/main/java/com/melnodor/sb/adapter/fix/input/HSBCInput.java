/*
 * Configures the shared FIX input operator for one venue. The constructor passes only the display
 * names, and typecheck gates the base checks behind a license feature. The dictionary getter picks
 * a name from the engine in use.
 */
package com.melnodor.sb.adapter.fix.input;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

/**
 * Input operator for the StreamBase Adapter for HSBC FX.
 */
public class HSBCInput extends FIXInputBase {
    public static String ADAPTER_SHORT_NAME = "HSBC Input";
    public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for HSBC FX";

    public HSBCInput() {
        super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
    }

    @Override
    public void typecheck() throws TypecheckException {
        if (!LicenseHolder.allowFeature("HSBC adapter")) {
            // The base checks are skipped whenever this exception is thrown.
            throw new TypecheckException(getLocation(),
                    "A license is required to use the " + ADAPTER_NAME);
        }
        super.typecheck();
    }

    public String getDefaultAppDataDictionary() {
        String ret = null;
		FIXEngineManager.FIXEngine fixEngine = getFixEngine();
		// QFJ_ENGINE gives an XML file name and FIXAJ_ENGINE a bare name; any other engine returns
		// null.
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
			ret = "HSBCQFJDictionary.xml";
		} else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
			ret = "HSBC";
		}
        return ret;
    }
}
