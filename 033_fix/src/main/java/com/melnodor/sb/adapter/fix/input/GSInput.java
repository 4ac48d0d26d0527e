/*
 * Configures the shared FIX input operator for one venue and adds a pricing type property. The
 * pricing type starts as "Streaming" and, together with the engine, selects one of four dictionary
 * names. typecheck gates the base checks behind a license feature. The pricing type is editable
 * only while the operator is not linked to an adapter.
 */
package com.melnodor.sb.adapter.fix.input;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

/**
 * Adapter for Goldman Sachs Electronic FX Trading FIX data feed.
 */
public class GSInput extends FIXInputBase {
	static final long serialVersionUID = -3824015596564077643L;
	public static String ADAPTER_SHORT_NAME = "Goldman Sachs FIX Input";
	public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for Goldman Sachs Electronic Trading FX";
	/**
	 * Set to "Streaming" in the constructor; only the exact, case-sensitive value "RFQ" changes
	 * the dictionary choice.
	 */
	private String pricingType;

	public GSInput() {
		super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
		// Goes through the setter, so a subclass override of setPricingType would run here as
		// well.
		setPricingType("Streaming");
	}

	@Override
	public void typecheck() throws TypecheckException {
		if (!LicenseHolder.allowFeature("GS adapter")) {
			throw new TypecheckException(getLocation(),
					"A license is required to use the " + ADAPTER_NAME);
		}
		super.typecheck();
	}

	public String getDefaultAppDataDictionary() {
		String ret = null;
		FIXEngineManager.FIXEngine fixEngine = getFixEngine();
		// Example: QFJ_ENGINE with "RFQ" gives "GSRFQQFJDictionary.xml"; FIXAJ_ENGINE with
		// "Streaming" gives "GS". Any other engine leaves null.
		boolean isRFQ = getPricingType().equals("RFQ");
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
			ret = isRFQ ? "GSRFQQFJDictionary.xml" : "GSQFJDictionary.xml";
		} else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
			ret = isRFQ ? "GSRFQ" : "GS";
		}
        return ret;
	}

	public void setPricingType(String pricingType) {
		this.pricingType = pricingType;
	}

	public String getPricingType() {
		return pricingType;
	}

	/**
	 * Editing is enabled only when the operator is not linked to an adapter.
	 */
	public boolean shouldEnablePricingType() {
		return !getIsLinkedToAdapter();
	}
}
