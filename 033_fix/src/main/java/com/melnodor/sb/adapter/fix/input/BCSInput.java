/*
 * Sets up a FIX input operator on top of FIXInputBase, with an admin message interceptor and a
 * default application data dictionary that both follow the FIX engine. The constructor installs
 * the interceptor class name, and typecheck refuses to go on unless the license feature is
 * allowed. Both lookups branch on getFixEngine, so the engine setting decides both values.
 */
package com.melnodor.sb.adapter.fix.input;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

public class BCSInput extends FIXInputBase {
	static final long serialVersionUID=-3824015596564077643L;
	public static String ADAPTER_SHORT_NAME = "BCS FIX Input";
	public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for Bolsa Comercio Santiago";
	
	public BCSInput() { 
		super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
		// Runs during construction, so the interceptor class chosen here follows whatever engine
		// getFixEngine reports at that moment.
		this.setFixAdminMessageInterceptor(getFixAdminMessageInterceptor());
	}
	@Override
	public void typecheck() throws TypecheckException {
		// The license check runs before super.typecheck, so an unlicensed operator fails with this
		// message before any base-class check runs.
		if (!LicenseHolder.allowFeature("BCS FIX adapter")) {
			throw new TypecheckException(this.getLocation(), "A license is required to use the " + ADAPTER_NAME);
		}
		super.typecheck();
	} 
	//hide interceptor
	public boolean shouldEnableFixAdminMessageInterceptor() {
		return false;
	}

	@Override
	public String getFixAdminMessageInterceptor() { 
		// An engine matching neither constant yields an empty string here, while the dictionary
		// lookup below yields null instead.
		String ret = "";
		FIXEngineManager.FIXEngine fixEngine = this.getFixEngine();
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
			ret = "com.melnodor.sb.adapter.fix.engine.quickfixj.BCSQFJAdminMessageInterceptor";
		} else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
			ret = "com.melnodor.sb.adapter.fix.engine.antenna.BCSFIXAJMessageInterceptor";
		}
		return ret;
	}
	public boolean shouldEnableProduct() {
		return !this.getIsLinkedToAdapter();
	}
	
	public String getDefaultAppDataDictionary() {
		String ret = null;
		FIXEngineManager.FIXEngine fixEngine = this.getFixEngine();
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
			ret = "BCSQFJDictionary.xml";
		} else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
			ret = "BCS";
		}
		return ret;
	}

}
