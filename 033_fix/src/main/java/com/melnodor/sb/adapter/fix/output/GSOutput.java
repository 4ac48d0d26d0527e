/*
 * Output adapter class whose default data dictionary depends on two inputs: the FIX engine, and a
 * pricing type that is either RFQ or Streaming. pricingTypes lists the allowed values for the enum
 * property in GSOutputBeanInfo. The constructor starts every instance on Streaming, and typecheck
 * checks a license feature first.
 */
package com.melnodor.sb.adapter.fix.output;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

/**
 * GS FIX Output adapter
 *
 */
public class GSOutput extends FIXOutputBase
{
    static final long serialVersionUID = 1597808156705067770L;

    public static String ADAPTER_SHORT_NAME = "Goldman Sachs FIX Output";
    public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for Goldman Sachs Electronic Trading FX";
    
    public static final String PRICING_TYPE_RFQ = "RFQ";
    public static final String PRICING_TYPE_STREAMING = "Streaming";
    
    /**
     * Ordered choice list passed to the pricingType property descriptor in GSOutputBeanInfo.
     */
    public static final String pricingTypes[] = {
        PRICING_TYPE_RFQ,
        PRICING_TYPE_STREAMING
    };
    
    private String pricingType;

    public GSOutput() {
        super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
        this.setPricingType(PRICING_TYPE_STREAMING);
    }

    @Override
    public void typecheck() throws TypecheckException 
    {
        // The license gate runs before the base typecheck.
        if (!LicenseHolder.allowFeature("GS adapter")) {
            throw new TypecheckException(getLocation(),
                    "A license is required to use the " + ADAPTER_NAME);
        }
        super.typecheck();
    }

    public String getDefaultAppDataDictionary()
    {
        String ret = null;
        FIXEngineManager.FIXEngine fixEngine = this.getFixEngine();
        
        // Exact, case-sensitive match: only "RFQ" selects the RFQ dictionaries; "Streaming" or any
        // other string selects the streaming ones.
        boolean isRFQ = this.getPricingType().equals(PRICING_TYPE_RFQ);
        
        // Examples: QFJ with RFQ gives "GSRFQQFJDictionary.xml", FIXAJ with Streaming gives "GS",
        // and an engine that is neither gives null.
        if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE))
            ret = isRFQ ? "GSRFQQFJDictionary.xml" : "GSQFJDictionary.xml";
        else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE))
            ret = isRFQ ? "GSRFQ" : "GS";
        
        return ret;
    }
    
    /**
     * Stores the value as given; the allowed choices are offered only through the bean info.
     */
    public void setPricingType(String pricingType) 
    {
        this.pricingType = pricingType;
    }
    
    public String getPricingType() 
    {
        return pricingType;
    }    
}
