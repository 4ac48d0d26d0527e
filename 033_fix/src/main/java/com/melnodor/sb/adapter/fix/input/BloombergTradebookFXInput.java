/*
 * Defines a licensed FIX input operator with no interceptor of its own. typecheck checks the
 * license feature before deferring to FIXInputBase, and the default application data dictionary is
 * chosen by FIX engine alone.
 */
package com.melnodor.sb.adapter.fix.input;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

public class BloombergTradebookFXInput extends FIXInputBase {
	
	public static String ADAPTER_SHORT_NAME = "Bloomberg Tradebook FX Input";

	public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for Bloomberg Tradebook FX";
	
	public BloombergTradebookFXInput() {
		super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
	}
	
	@Override
	public void typecheck() throws TypecheckException {
		if (!LicenseHolder.allowFeature("Bloomberg Tradebook FIX adapter")) {
			throw new TypecheckException(this.getLocation(), "A license is required to use the " + ADAPTER_NAME);
		}
		super.typecheck();
	}
	
	public String getDefaultAppDataDictionary() {
		// Remains null when the engine is neither QFJ_ENGINE nor FIXAJ_ENGINE; otherwise it is an
		// XML file name or a bare dictionary name.
		String ret = null;
		FIXEngineManager.FIXEngine fixEngine = this.getFixEngine();
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
			ret = "BloombergTradebookFXQFJDictionary.xml";
		} else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
			ret = "BloombergTradebookFX";
		}
		return ret;
	}

}
