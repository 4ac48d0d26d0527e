/*
 * FIXInputBase subclass that requires a license feature at typecheck, enables the admin
 * interceptor setting and maps the FIX engine to an interceptor class and a default dictionary
 * name. Its constructor sets only the admin interceptor, resolved from the engine current at
 * construction, and leaves the application interceptor untouched.
 */
package com.melnodor.sb.adapter.fix.input;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

public class TTInput extends FIXInputBase {
	public static String ADAPTER_SHORT_NAME = "TT FIX Input";
	public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for Trading Technologies";

	public TTInput() {
		super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
		// Runs after super(), so getFixEngine() returns whatever engine the base constructor set.
		setFixAdminMessageInterceptor(getFixAdminMessageInterceptor());
	}

	@Override
	public void typecheck() throws TypecheckException {
		// Throws before super.typecheck(), so the base checks are skipped when the feature is
		// absent.
		if (!LicenseHolder.allowFeature("TT FIX Input")) {
			throw new TypecheckException(getLocation(),
					"A license is required to use the " + ADAPTER_NAME);
		}
		super.typecheck();
	}

	/**
	 * Always true, unlike the SuperSonic input, which returns false.
	 */
	public boolean shouldEnableFixAdminMessageInterceptor() {
		return true;
	}
	
	@Override
	public String getFixAdminMessageInterceptor() {
		
		String ret = "";
		
		FIXEngineManager.FIXEngine fixEngine = getFixEngine();
		
		// getFixEngine() must be non-null; an engine matching neither branch gives the empty
		// string.
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
			ret = "com.melnodor.sb.adapter.fix.engine.quickfixj.TTAdminMessageInterceptor";
		} else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
			ret = "com.melnodor.sb.adapter.fix.engine.antenna.TTFIXAJMessageInterceptor";
		}
		
		return ret;
	}

    public String getDefaultAppDataDictionary() {
    	String ret = null;
    	
    	FIXEngineManager.FIXEngine fixEngine = getFixEngine();
    	
    	// Null is returned for any engine other than these two.
    	if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
    		ret = "TTQFJDictionary.xml";
    	} else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
    		ret = "TT";
    	}
    	
        return ret;
    }
}
