/*
 * Builds a licensed FIX input operator whose constructor installs a username/password admin
 * message interceptor chosen by FIX engine. typecheck fails with a message naming the required
 * feature unless the license allows it, then defers to FIXInputBase. The same engine value also
 * selects the default application data dictionary.
 */
package com.melnodor.sb.adapter.fix.input;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

public class BarclaysBARXInput extends FIXInputBase {
	public static String ADAPTER_SHORT_NAME = "Barclays BARX FIX Input";
	public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for Barclays BARX";
	
	public BarclaysBARXInput() {
		super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
		// Because this runs in the constructor, the interceptor follows the engine reported at
		// construction time, and nothing here recomputes it if the engine changes later.
		this.setFixAdminMessageInterceptor(getFixAdminMessageInterceptor());
	}
	
	@Override
	public void typecheck() throws TypecheckException {
		if (!LicenseHolder.allowFeature("Barclays BARX adapter")) {
			throw new TypecheckException(this.getLocation(),
					String.format("A '%s' license is required to use the %s", "Barclays BARX adapter",
							ADAPTER_NAME));
		}
		super.typecheck();
	}
	
	@Override
	public String getFixAdminMessageInterceptor() {
		// Stays empty when the engine matches neither constant.
		String ret = "";
		FIXEngineManager.FIXEngine fixEngine = this.getFixEngine();
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
			ret = "com.melnodor.sb.adapter.fix.engine.quickfixj.UsernamePasswordQFJAdminMessageInterceptor";
		} else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
			ret = "com.melnodor.sb.adapter.fix.engine.antenna.UsernamePasswordFIXAJMessageInterceptor";
		}
		return ret;
	}
	
	public String getDefaultAppDataDictionary() {
		String ret = null;
		FIXEngineManager.FIXEngine fixEngine = this.getFixEngine();
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
			ret = "BarclaysBARXQFJDictionary.xml";
		} else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
			ret = "BarclaysBARX";
		}
		return ret;
	}

}
