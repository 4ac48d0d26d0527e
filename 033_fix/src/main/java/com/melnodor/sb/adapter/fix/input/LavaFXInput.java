/*
 * Configures the shared FIX input operator for one venue. The admin message interceptor getter is
 * overridden to return a class name per engine, and the constructor stores that name through the
 * base setter. typecheck gates the base checks behind a license feature. The dictionary getter
 * maps the engine to a dictionary name.
 */
package com.melnodor.sb.adapter.fix.input;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

/**
 * Input operator for the StreamBase Adapter for LavaFX.
 */
public class LavaFXInput extends FIXInputBase {
	public static String ADAPTER_SHORT_NAME = "LavaFX FIX Input";
	public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for LavaFX";

	public LavaFXInput() {
		super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
		// Dispatches to the override below, so the stored name follows the engine the base reports
		// when construction reaches this line.
		setFixAdminMessageInterceptor(getFixAdminMessageInterceptor());
	}

	@Override
	public void typecheck() throws TypecheckException {
		if (!LicenseHolder.allowFeature("LavaFX adapter")) {
			throw new TypecheckException(getLocation(),
					"A license is required to use the " + ADAPTER_NAME);
		}
		super.typecheck();
	}

	@Override
	public String getFixAdminMessageInterceptor() {
		// An engine that matches neither branch yields an empty string, not null.
		String ret = "";
		FIXEngineManager.FIXEngine fixEngine = getFixEngine();
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
			// These are the same two interceptor class names that the other adapter uses with a
			// plain username and password check.
			ret = "com.melnodor.sb.adapter.fix.engine.quickfixj.FXAdminMessageInterceptor";
		} else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
			ret = "com.melnodor.sb.adapter.fix.engine.antenna.UsernamePasswordFIXAJMessageInterceptor";
		}
        return ret;
	}

	public String getDefaultAppDataDictionary() {
		String ret = null;
		FIXEngineManager.FIXEngine fixEngine = getFixEngine();
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
			// QFJ_ENGINE gives an XML file name and FIXAJ_ENGINE a bare name; any other engine
			// returns null.
			ret = "LavaFXQFJDictionary.xml";
		} else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
			ret = "LavaFX";
		}
        return ret;
	}
}
