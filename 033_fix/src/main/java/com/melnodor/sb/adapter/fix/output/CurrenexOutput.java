package com.melnodor.sb.adapter.fix.output;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

/**
 * Currenex FIX output adapter.
 */
@SuppressWarnings("nls")
public class CurrenexOutput extends FIXOutputBase {

    static final long serialVersionUID = 1597808156705067770L;

    public static String ADAPTER_SHORT_NAME = "Currenex Output";
    public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for Currenex";

    /**
     * These strings are the stored product values and the choices offered by
     * CurrenexOutputBeanInfo. Comparisons use exact equals.
     */
    public static final String PROD_ORDERS = "FIX Orders ESP";
    public static final String PROD_MAKER = "FIX Maker ESP";
    public static final String[] supportedProductsArray = new String[] { PROD_ORDERS, PROD_MAKER };

    /**
     * The type of subscription this adapter makes to Currenex.
     * 
     * @see #setProduct(String)
     * @see #getProduct()
     */
    private String product;

    /**
     * Default constructor. Should always pass ADAPTER_SHORT_NAME in super call,
     * and call setFixAdminMessageInterceptor, if one is to be used.
     */
    public CurrenexOutput() {
        super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
        // product is still null here, so getProduct stores PROD_ORDERS and the orders interceptor
        // for the current engine is configured.
        setFixAdminMessageInterceptor(getFixAdminMessageInterceptor());
    }

    /**
     * Check for fundamental configuration errors.
     * 
     * {@inheritDoc}
     */
    @Override
    public void typecheck() throws TypecheckException {
        // Throw an exception on license error
        if (!LicenseHolder.allowFeature("Currenex adapter")) {
            throw new TypecheckException(getLocation(), "A license is required to use the " + ADAPTER_NAME);
        }

        super.typecheck();
    }

    /**
     * Indicates whether to configure an empty interceptor on the actual admin
     * message interceptor.
     *
     * @return boolean indicating whether to configure an empty interceptor or
     *         not.
     */
    public boolean shouldEnableFixAdminMessageInterceptor() {
        // Always false for this adapter.
        return false;
    }

    @Override
    public String getFixAdminMessageInterceptor() {
        // Only the exact PROD_MAKER string gets no interceptor. Any other value, including unknown
        // strings, falls through to the orders interceptor.
        if (getProduct().equals(PROD_MAKER))
            return "";
        String ret = "";
        FIXEngineManager.FIXEngine fixEngine = getFixEngine();
        if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
            ret = "com.melnodor.sb.adapter.fix.engine.quickfixj.CurrenexQFJAdminMessageInterceptor";
        } else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
            ret = "com.melnodor.sb.adapter.fix.engine.antenna.CurrenexFIXAJMessageInterceptor";
        }
        return ret;
    }

    public void setProduct(String prod) {
        this.product = prod;
    }

    /**
     * Default is {@link #PROD_ORDERS}.
     */
    public String getProduct() {
        // Null, empty or whitespace-only values become PROD_ORDERS, and that value is stored back
        // into the field.
        if (product == null || product.trim().length() == 0)
            product = PROD_ORDERS;
        return product;
    }

    /**
     * Get dictionary per the FIX engine.
     *
     * @return the dictionary
     */
    public String getDefaultAppDataDictionary() {
        String ret = null;
        FIXEngineManager.FIXEngine fixEngine = getFixEngine();
        if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
            // Only the exact PROD_ORDERS string gets the Orders dictionary. Every other value,
            // known or not, gets the Maker dictionary.
            if (getProduct().equals(PROD_ORDERS)) {
                ret = "CurrenexQFJDictionary.xml";
            } else {
                ret = "CurrenexMakerQFJDictionary.xml";
            }
        } else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
            if (getProduct().equals(PROD_ORDERS)) {
                ret = "Currenex";
            } else {
                ret = "CurrenexMaker";
            }
        }
        return ret;
    }
}
