/*
 * Defines a licensed FIX input operator that, like CitiFXInput, installs one engine-dependent
 * interceptor class name as both its admin and application message interceptor. Unlike CitiFXInput
 * it has no product choice, so its default dictionary depends on the FIX engine alone. typecheck
 * checks the license feature before deferring to FIXInputBase.
 */
package com.melnodor.sb.adapter.fix.input;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

/**
 * This is the TIBCO StreamBase&reg; Adapter for CitiFXOptions.
 */
public class CitiFXOptionsInput extends FIXInputBase {
	private static final long serialVersionUID=1404325649730L;
	public static String ADAPTER_SHORT_NAME = "Citi FX Options FIX Input";
	public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for CitiFX Options FIX";
	

	public CitiFXOptionsInput() {
		super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
		this.setFixAdminMessageInterceptor(getFixAdminMessageInterceptor());
		// Both setters receive the value of getFixAdminMessageInterceptor, worked out from the
		// engine seen during construction.
		this.setFixAppMessageInterceptor(getFixAdminMessageInterceptor());
	}
	
	@Override
	public void typecheck() throws TypecheckException {
		if (!LicenseHolder.allowFeature("CITI FX Options adapter")) {
			throw new TypecheckException(this.getLocation(),
					String.format("A '%s' license is required to use the %s", "CITI FX Options adapter",
							ADAPTER_NAME));
		}
		super.typecheck();
	}

	@Override
	public String getFixAdminMessageInterceptor() {
		// An engine matching neither constant leaves this empty.
		String ret = "";
		FIXEngineManager.FIXEngine fixEngine = this.getFixEngine();
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
			ret = "com.melnodor.sb.adapter.fix.engine.quickfixj.CitiFXQFJMessageInterceptor";
		} else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
			ret = "com.melnodor.sb.adapter.fix.engine.antenna.CitiFXFIXAJMessageInterceptor";
		}
		return ret;
	}
	
	public String getDefaultAppDataDictionary() {
		// Remains null when neither engine matches, unlike the empty string from the interceptor
		// lookup.
		String ret = null;
		FIXEngineManager.FIXEngine fixEngine = this.getFixEngine();
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
			ret = "CitiFXOptionsQFJDictionary.xml";
		} else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
			ret = "CitiFXOptions";
		}
		return ret;
	}
}
