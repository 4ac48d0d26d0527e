package com.melnodor.sb.adapter.fix.output;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

/**
 * <b>UBS FIX Output</b> is an adapter that sends you
 * orders from the StreamBase system, over the FIX protocol to
 * UBS.
 */
public class UBSOutput extends FIXOutputBase {
	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	static final long serialVersionUID = 1597808156705067770L;

	/**
	 * Human-readable name by which StreamBase Studio identifies the adapter.
	 */
	public static String ADAPTER_SHORT_NAME = "UBS FIX Output";

	/**
	 * Long descriptive name for the adapter.
	 */
	public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for UBS";

	/** Markets this adapter (instance) connects to:
	 * "FX" relies on the "UBS adapter" license feature;
	 * "Equities" relies on "UBS Equities adapters" license feature.
	 */
	public static final String FX_MARKET = "FX";
	/**
	 * These strings are compared with equals in typecheck, getMarket and
	 * getDefaultAppDataDictionary, so the values must match exactly.
	 */
	public static final String EQUITIES_MARKET = "Equities";
	/**
	 * This array supplies the choices, in this order, for the market enum property in the bean
	 * info.
	 */
	public static final String[] supportedMarketsArray = { 
		FX_MARKET,
		EQUITIES_MARKET};

	/**
	 * Simple constructor that passes the adapter's names to the superclass.
	 */
	public UBSOutput() {
		super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
		setFixAdminMessageInterceptor(getFixAdminMessageInterceptor());
	}

	/**
	 * Typecheck of output adapter to do license verification.
	 * The license feature for the selected market must be found.
	 */
	@Override
	public void typecheck() throws TypecheckException {
		// With this class's getMarket, mkt is never null or empty, because an empty market is
		// replaced by a license-based default.
		String mkt = getMarket();
		if ( (mkt == null) || (mkt.isEmpty()) ) 
		{
			throw new TypecheckException(this.getLocation(), "A license is required to use the " + UBSOutput.ADAPTER_NAME);			
		}		
		// A market other than FX or Equities matches neither check and goes straight to
		// super.typecheck.
		if (mkt.equals(FX_MARKET) && !LicenseHolder.allowFeature("UBS adapter")) 
		{
			throw new TypecheckException(this.getLocation(), 
					String.format("A '%s' license is required to use the %s to access %s markets",					
							"UBS adapter",
							ADAPTER_NAME,
							FX_MARKET));
		}
		if (mkt.equals(EQUITIES_MARKET) && !LicenseHolder.allowFeature("UBS Equities adapters")) 
		{
			throw new TypecheckException(this.getLocation(), 
					String.format("A '%s' license is required to use the %s to access %s markets",					
							"UBS Equities adapters",
							ADAPTER_NAME,
							"equities"));
		}
		super.typecheck();
	}

	/**
	 * Method that fetches the appropriate interceptor class based on the value
	 * of the fixEngine property
	 */
	@Override
	public String getFixAdminMessageInterceptor() {
		// Only the FX market uses an admin message interceptor
		if ( (getMarket() != null) && (!getMarket().equals(FX_MARKET))) {
			// From the constructor, getMarket fills market by license: FX when "UBS adapter" is
			// allowed, otherwise Equities, which returns empty here.
			return "";
		}
		String ret = "";
		FIXEngineManager.FIXEngine fixEngine = getFixEngine();

		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
			ret = "com.melnodor.sb.adapter.fix.engine.quickfixj.RequireUsernamePasswordQFJAdminMessageInterceptor";
		} else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
			ret = "com.melnodor.sb.adapter.fix.engine.antenna.RequireUsernamePasswordFIXAJMessageInterceptor";
		}

		return ret;
	}

	/**
	 * Null or empty means no market has been chosen yet.
	 */
	private String market;
	
	public void setMarket(String mkt) {
		// Passing null or an empty string makes the next getMarket pick the license-based default
		// again.
		this.market = mkt;
	}

	public String getMarket() {
		// The default is stored in the field, so a license change after the first read does not
		// alter the market.
		if ( (market == null) || (market.length() == 0) ) {
			if (LicenseHolder.allowFeature("UBS adapter")) {
				market = FX_MARKET;
			} else {
				market = EQUITIES_MARKET;
			}
		}
		return market;
	}

	public String getDefaultAppDataDictionary() {
		String ret = null;
		FIXEngineManager.FIXEngine fixEngine = getFixEngine();

		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
			// Any market other than FX, including Equities, gets the equities dictionary.
			if (getMarket().equals(FX_MARKET)) {
				ret = "UBSQFJDictionary.xml";				
			} else {
				ret = "UBSEquitiesQFJDictionary.xml";
			}
		} else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
			if (getMarket().equals(FX_MARKET)) {
				ret = "UBS";				
			} else {
				ret = "UBSEquities";
			}
		}

		return ret;
	}
}
