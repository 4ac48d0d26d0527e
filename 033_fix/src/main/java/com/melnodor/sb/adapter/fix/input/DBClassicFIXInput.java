/*
 * Defines a licensed FIX input operator whose constructor installs whatever the inherited
 * getFixAdminMessageInterceptor reports, since this class does not override it. typecheck accepts
 * either of two license feature strings, and the default application data dictionary is chosen by
 * FIX engine.
 */
package com.melnodor.sb.adapter.fix.input;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

public class DBClassicFIXInput extends FIXInputBase {

	public static String ADAPTER_SHORT_NAME = "Deutsche Bank AutobahnFX Classic FIX Input";

	public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for Deutsche Bank Autobahn FX Classic";
	
	public DBClassicFIXInput() {
		super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
		this.setFixAdminMessageInterceptor(getFixAdminMessageInterceptor());
	}
	
	@Override
	public void typecheck() throws TypecheckException {
		// Fails only when both feature checks are denied; either license alone lets
		// super.typecheck run.
		if (!LicenseHolder.allowFeature("Deutsche Bank AutobahnFX FIX") &&
				!LicenseHolder.allowFeature("Deutsche Bank AutobahnFX")) {
			throw new TypecheckException(this.getLocation(),
					String.format("A '%s' license is required to use the %s", "Deutsche Bank AutobahnFX",
							ADAPTER_NAME));
		}
		super.typecheck();
	}
	
	public String getDefaultAppDataDictionary() {
		// Remains null when the engine is neither QFJ_ENGINE nor FIXAJ_ENGINE.
		String ret = null;
		FIXEngineManager.FIXEngine fixEngine = this.getFixEngine();
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
			ret = "DBClassicFIXQFJDictionary.xml";
		} else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
			ret = "DBClassicFIX";
		}
		return ret;
	}

}
