/*
 * FIXInputBase subclass whose market setting, FX or Equities, decides which license feature
 * typecheck demands, whether an admin interceptor applies and which default dictionary is used. An
 * unset market is filled lazily by getMarket() from the license, and every reader goes through
 * that getter. The constructor calls getFixAdminMessageInterceptor(), which reads the market, so
 * the market default is fixed the moment the object is built unless setMarket() changes it later.
 */
package com.melnodor.sb.adapter.fix.input;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

public class UBSInput extends FIXInputBase {
    static final long serialVersionUID = -3824015596564077643L;

    public static String ADAPTER_SHORT_NAME = "UBS FIX Input";
    public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for UBS";

    public static final String FX_MARKET = "FX";
    public static final String EQUITIES_MARKET = "Equities";
    /**
     * Used by UBSInputBeanInfo as the allowed values of the market property, in this order.
     */
    public static final String[] supportedMarketsArray = {FX_MARKET, EQUITIES_MARKET};
    
    private String market;
    
    public UBSInput() {
        super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
        // market is still null at this point, so getMarket() picks FX or Equities from the license
        // here. Example: with the FX feature licensed and QFJ_ENGINE, the admin interceptor
        // becomes the QFJ username/password class.
        setFixAdminMessageInterceptor(getFixAdminMessageInterceptor());
    }

    @Override
    public void typecheck() throws TypecheckException {
        // Read through getMarket(), which first replaces a null or empty market with a
        // license-based default.
        final String mkt = this.getMarket();
        if (mkt == null || mkt.isEmpty()) {
            throw new TypecheckException(getLocation(),
                    "A license is required to use the " + ADAPTER_NAME);
        }
        
        // License checks apply only to FX and Equities; any other market string passes straight to
        // super.typecheck(). Example: Equities without its feature throws, with the market shown
        // in lower case as equities.
        if (mkt.equals(FX_MARKET) && !LicenseHolder.allowFeature("UBS adapter")) {
            throw new TypecheckException(getLocation(),
                    String.format("A '%s' license is required to use the %s to access %s markets",
                            "UBS adapter", ADAPTER_NAME, FX_MARKET));
        } else if (mkt.equals(EQUITIES_MARKET) && !LicenseHolder.allowFeature("UBS Equities adapters")) {
            throw new TypecheckException(getLocation(),
                    String.format("A '%s' license is required to use the %s to access %s markets",
                            "UBS Equities adapters", ADAPTER_NAME, EQUITIES_MARKET.toLowerCase()));
        }
        super.typecheck();
    }

    @Override
    public String getFixAdminMessageInterceptor() {
        // Any market other than FX gets no admin interceptor.
        if (getMarket() != null && !getMarket().equals(FX_MARKET)) {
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

    public void setMarket(String mkt) {
        market = mkt;
    }

    public String getMarket() {
        // Null and empty count as unset. The default becomes FX when the FX feature is licensed
        // and Equities otherwise, and it is written back, so later calls return the stored value
        // without checking the license again.
        if (market == null || market.length() == 0) {
            if (LicenseHolder.allowFeature("UBS adapter")) {
                market = FX_MARKET;
            } else {
                market = EQUITIES_MARKET;
            }
        }
        return market;
    }
    
    /**
     * The market setting is enabled exactly when getIsLinkedToAdapter() returns false.
     */
    public boolean shouldEnableMarket() {
        return !getIsLinkedToAdapter();
    }

    public String getDefaultAppDataDictionary() {
        String ret = null;

        FIXEngineManager.FIXEngine fixEngine = getFixEngine();

        if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
            // Any market other than FX, not just Equities, selects the equities dictionary.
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
