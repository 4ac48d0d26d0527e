/*
 * FIXInputBase subclass that requires a license feature at typecheck and picks, per FIX engine, an
 * interceptor class and a default dictionary name. At construction it resolves the interceptor
 * from the engine reported then and uses that one name for both the admin and the application
 * interceptor.
 */
package com.melnodor.sb.adapter.fix.input;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

public class SaxoInput extends FIXInputBase {
	public static String ADAPTER_SHORT_NAME = "Saxo FIX Input";
	public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for Saxo Bank FX";

	public SaxoInput() {
		super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
		// Called after super(), so the engine chosen by the base constructor decides the name.
		setFixAdminMessageInterceptor(getFixAdminMessageInterceptor());
		setFixAppMessageInterceptor(getFixAdminMessageInterceptor());
	}

	@Override
	public void typecheck() throws TypecheckException {
		// The error message quotes the required feature name through String.format; the throw
		// happens before super.typecheck().
		if (!LicenseHolder.allowFeature("Saxo FIX adapter")) {
			throw new TypecheckException(getLocation(),
					String.format("A '%s' license is required to use the %s",
							"Saxo FIX adapter", ADAPTER_NAME));
		}
		super.typecheck();
	}

	@Override
	public String getFixAdminMessageInterceptor() {
		String ret = "";

		FIXEngineManager.FIXEngine fixEngine = getFixEngine();

		// Equals is called on the engine, so a null engine throws; an unmatched engine yields the
		// empty string.
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
			ret = "com.melnodor.sb.adapter.fix.engine.quickfixj.SaxoQFJMessageInterceptor";
		} else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
			ret = "com.melnodor.sb.adapter.fix.engine.antenna.SaxoFIXAJMessageInterceptor";
		}

		return ret;
	}

	public String getDefaultAppDataDictionary() {
		String ret = null;

		FIXEngineManager.FIXEngine fixEngine = getFixEngine();

		// Returns null when the engine matches neither branch.
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
			ret = "SaxoQFJDictionary.xml";
		} else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
			ret = "Saxo";
		}

		return ret;
	}

}
