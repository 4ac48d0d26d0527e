/*
 * FIXInputBase subclass that requires a license feature at typecheck, maps the FIX engine to a
 * default dictionary name, turns off the admin interceptor setting and reports SenderSubID as
 * overloaded. It overrides neither interceptor getter.
 */
package com.melnodor.sb.adapter.fix.input;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

public class SuperSonicFIXInput extends FIXInputBase {
	private static final long serialVersionUID = 876164192021564145L;

	public static String ADAPTER_SHORT_NAME = "360T SuperSonic FIX Input";
	public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for 360T Supersonic TEX";

	public SuperSonicFIXInput() {
		super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
		// getFixAppMessageInterceptor() is inherited, so this stores the base's current value back
		// through the setter.
		setFixAppMessageInterceptor(getFixAppMessageInterceptor());
	}

	@Override
	public void typecheck() throws TypecheckException {
		if (!LicenseHolder.allowFeature("360T SuperSonic TEX adapter")) {
			throw new TypecheckException(getLocation(),
					"A license is required to use the " + ADAPTER_NAME);
		}
		super.typecheck();
	}

	/**
	 * Always false for this operator.
	 */
	public boolean shouldEnableFixAdminMessageInterceptor() {
		return false;
	}

	public String getDefaultAppDataDictionary() {
		String ret = null;

		FIXEngineManager.FIXEngine fixEngine = getFixEngine();

		// A null engine throws here; engines other than these two return null.
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
			ret = "SuperSonicFIXQFJDictionary.xml";
		} else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
			ret = "SuperSonicFIX";
		}

		return ret;
	}

	/**
	 * Always true, matching the _bIsSenderSubIDOverloaded flag set in SuperSonicFIXInputBeanInfo.
	 */
	public boolean isSenderSubIDOverloaded() {
		return true;
	}
}
