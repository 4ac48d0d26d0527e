/*
 * Configures the shared FIX input operator for one venue. It overrides the admin message
 * interceptor getter to return a class name per engine, and the constructor stores that name
 * through the base setter. typecheck gates the base checks behind a license feature. The
 * dictionary getter maps the engine to a dictionary name.
 */
package com.melnodor.sb.adapter.fix.input;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

/**
 * Adapter for FXall FIX data feed.
 */
public class FXallInput extends FIXInputBase {
	public static String ADAPTER_SHORT_NAME = "FXall FIX Input";
	public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for FXall/Accelor";

	public FXallInput() {
		super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
		// Virtual dispatch runs the override below, so the stored name depends on the engine the
		// base has selected when construction reaches this line.
		setFixAdminMessageInterceptor(getFixAdminMessageInterceptor());
	}

	@Override
	public void typecheck() throws TypecheckException {
		if (!LicenseHolder.allowFeature("FXall adapter")) {
			throw new TypecheckException(getLocation(),
					"A license is required to use the " + ADAPTER_NAME);
		}
		super.typecheck();
	}

	@Override
	public String getFixAdminMessageInterceptor() {
		// Starts empty, so an engine matching neither branch yields an empty string, whereas the
		// dictionary getter yields null in that case.
		String ret = "";
		FIXEngineManager.FIXEngine fixEngine = getFixEngine();
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
			ret = "com.melnodor.sb.adapter.fix.engine.quickfixj.FXAdminMessageInterceptor";
		} else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
			ret = "com.melnodor.sb.adapter.fix.engine.antenna.UsernamePasswordFIXAJMessageInterceptor";
		}
        return ret;
	}

	public String getDefaultAppDataDictionary() {
		String ret = null;
		FIXEngineManager.FIXEngine fixEngine = getFixEngine();
		// QFJ_ENGINE gives an XML file name and FIXAJ_ENGINE a bare name; any other engine leaves
		// null.
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
			ret = "FXallQFJDictionary.xml";
		} else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
			ret = "FXall";
		}
        return ret;
	}
}
