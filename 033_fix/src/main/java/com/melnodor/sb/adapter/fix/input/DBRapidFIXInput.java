/*
 * Configures the shared FIX input operator for one venue. The constructor passes both display
 * names to the base and stores the admin message interceptor class name that the inherited getter
 * returns. typecheck rejects the operator unless either of two license features is granted, then
 * runs the base checks. The dictionary getter maps the active engine to a dictionary name.
 */
package com.melnodor.sb.adapter.fix.input;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

/**
 * Input operator for the StreamBase Adapter for Deutsche Bank Autobahn FX
 * Rapid.
 */
public class DBRapidFIXInput extends FIXInputBase {
	public static String ADAPTER_SHORT_NAME = "Deutsche Bank AutobahnFX Rapid FIX Input";
	public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for Deutsche Bank Autobahn FX Rapid";

	public DBRapidFIXInput() {
		super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
		// Runs after the base constructor, so it stores whatever name the inherited getter reports
		// for the engine selected at that moment.
		setFixAdminMessageInterceptor(getFixAdminMessageInterceptor());
	}

	@Override
	public void typecheck() throws TypecheckException {
		// Either feature name is enough to pass; the error message names only the shorter one.
		if (!(LicenseHolder.allowFeature("Deutsche Bank AutobahnFX FIX") || LicenseHolder
				.allowFeature("Deutsche Bank AutobahnFX"))) {
			throw new TypecheckException(getLocation(), String.format(
					"A '%s' license is required to use the %s",
					"Deutsche Bank AutobahnFX", ADAPTER_NAME));
		}
		// The base checks are reached only once the license test has passed.
		super.typecheck();
	}

	public String getDefaultAppDataDictionary() {
		String ret = null;
		FIXEngineManager.FIXEngine fixEngine = getFixEngine();
		// QFJ_ENGINE yields an XML file name and FIXAJ_ENGINE a bare name; any other engine leaves
		// the result null.
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
			ret = "DBRapidFIXQFJDictionary.xml";
		} else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
			ret = "DBRapidFIX";
		}
        return ret;
	}

	/**
	 * Returns true unconditionally; no setter exists here to change it.
	 */
	public boolean getSendZeroLengthRGs() {
		return true;
	}
}
