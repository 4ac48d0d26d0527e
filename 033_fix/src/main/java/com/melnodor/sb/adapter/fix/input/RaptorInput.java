/*
 * FIXInputBase subclass that gates typecheck on a license feature and maps the FIX engine to a
 * default dictionary name. Unlike the other inputs, it sets no interceptor in its constructor and
 * overrides no interceptor getter.
 */
package com.melnodor.sb.adapter.fix.input;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

public class RaptorInput extends FIXInputBase {
	public static String ADAPTER_SHORT_NAME = "Raptor Input";
	public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for Raptor";

	public RaptorInput() {
		super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
	}

	@Override
	public void typecheck() throws TypecheckException {
		// Without the feature, the exception prevents super.typecheck() from running.
		if (!LicenseHolder.allowFeature("Raptor adapter")) {
			throw new TypecheckException(getLocation(),
					"A license is required to use the " + ADAPTER_NAME);
		}
		super.typecheck();
	}

	public String getDefaultAppDataDictionary() {
		String ret = null;

		FIXEngineManager.FIXEngine fixEngine = getFixEngine();

		// getFixEngine() must be non-null; any other engine returns null.
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
			ret = "RaptorQFJDictionary.xml";
		} else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
			ret = "Raptor";
		}

		return ret;
	}
}
