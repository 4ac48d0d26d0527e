/*
 * Configures the shared FIX input operator for one venue. The admin message interceptor getter is
 * overridden to return a class name that depends on the engine, and the constructor stores that
 * name through the base setter. typecheck stops with a message naming the needed license feature,
 * and otherwise runs the base checks. The dictionary getter maps the engine to a dictionary name.
 */
package com.melnodor.sb.adapter.fix.input;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

/**
 * Adapter for Gain GTX FIX data feed.
 */
public class GainGTXInput extends FIXInputBase {
	public static String ADAPTER_SHORT_NAME = "Gain GTX FIX Input";
	public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for Gain GTX";

	public GainGTXInput() {
		super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
		// Dispatches to the override below, so the stored class name matches the engine the base
		// reports at construction time.
		setFixAdminMessageInterceptor(getFixAdminMessageInterceptor());
	}

	@Override
	public void typecheck() throws TypecheckException {
		if (!LicenseHolder.allowFeature("Gain GTX FIX adapter")) {
			throw new TypecheckException(getLocation(), String.format(
					"A '%s' license is required to use the %s",
					"Gain GTX FIX adapter", ADAPTER_NAME));
		}
		super.typecheck();
	}

	@Override
	public String getFixAdminMessageInterceptor() {
		// Empty when the engine matches neither branch, in contrast to the null returned by the
		// dictionary getter.
		String ret = "";
		FIXEngineManager.FIXEngine fixEngine = getFixEngine();
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
			// Both engines get an interceptor whose class name marks username and password as
			// required.
			ret = "com.melnodor.sb.adapter.fix.engine.quickfixj.RequireUsernamePasswordQFJAdminMessageInterceptor";
		} else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
			ret = "com.melnodor.sb.adapter.fix.engine.antenna.RequireUsernamePasswordFIXAJAdminMessageInterceptor";
		}
        return ret;
	}

	public String getDefaultAppDataDictionary() {
		String ret = null;
		FIXEngineManager.FIXEngine fixEngine = getFixEngine();
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
			// An XML file name for QFJ_ENGINE, a bare name for FIXAJ_ENGINE, null for anything
			// else.
			ret = "GainGTXQFJDictionary.xml";
		} else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
			ret = "GainGTX";
		}
        return ret;
	}
}
