/*
 * Configures the shared FIX input operator for one venue. typecheck stops with a message naming
 * the required license feature, and otherwise runs the base checks. The dictionary getter selects
 * a name from the engine in use, and zero-length repeating groups are fixed on.
 */
package com.melnodor.sb.adapter.fix.input;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

/**
 * Input operator for the StreamBase Adapter for FXSpotStream.
 */
public class FXSpotStreamInput extends FIXInputBase {
	public static String ADAPTER_SHORT_NAME = "FXSpotStream FIX Input";
	public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for FXSpotStream";

	public FXSpotStreamInput() {
		super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
	}

	@Override
	public void typecheck() throws TypecheckException {
		// The same literal is used for the license lookup and in the error text, so both change
		// together only if both are edited.
		if (!LicenseHolder.allowFeature("FXSpotStream adapter")) {
			throw new TypecheckException(getLocation(), String.format(
					"A '%s' license is required to use the %s",
					"FXSpotStream adapter", ADAPTER_NAME));
		}
		super.typecheck();
	}

	public String getDefaultAppDataDictionary() {
		String ret = null;
		FIXEngineManager.FIXEngine fixEngine = getFixEngine();
		// An XML file name for QFJ_ENGINE, a bare name for FIXAJ_ENGINE, null otherwise.
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
			ret = "FXSpotStreamQFJDictionary.xml";
		} else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
			ret = "FXSpotStream";
		}
        return ret;
	}

	/**
	 * Returns true unconditionally for this adapter.
	 */
	public boolean getSendZeroLengthRGs() {
		return true;
	}
}
