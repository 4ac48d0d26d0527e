/*
 * Output adapter class whose admin-message interceptor depends on both the FIX engine and a
 * product choice, BOOKFEED or ORDERENTRY, while its default dictionary depends on the engine
 * alone. The constructor picks the interceptor through getFixAdminMessageInterceptor before any
 * product is set. getProduct then fills in BOOKFEED, so the stored choice is the BookFeed
 * interceptor for the engine in use. The class also gives fixed answers for SenderSubID session
 * naming.
 */
package com.melnodor.sb.adapter.fix.output;

import com.melnodor.sb.adapter.fix.FIXEngineManager;

/** KCG Hotspot FX FIX Output adapter */
public class HotspotFXOutput extends FIXOutputBase
{
    private static final long serialVersionUID = -8441456109953763341L;

    public static String ADAPTER_SHORT_NAME = "KCG Hotspot FX FIX Output";
    public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for KCG Hotspot FX";
    
    /**
     * Product choice that HotspotFXOutputBeanInfo exposes as an enum property; toString returns
     * the label, so ORDERENTRY prints "Order Entry / Execution".
     */
    public enum HotspotFXProduct {
    	BOOKFEED ("BookFeed (Market Data)"),
    	ORDERENTRY ("Order Entry / Execution");
    	
    	private final String displayName;
    	
    	HotspotFXProduct(String display) {
    		this.displayName = display;
    	}
    	
    	@Override
        public String toString() {
    		return this.displayName;
    	}
    };
    
    /**
     * Null until setProduct is called or getProduct supplies the default.
     */
    private HotspotFXProduct product;
    
    public HotspotFXOutput() 
    {
        super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
        // Runs while product is still null, so the lookup resolves through the BOOKFEED default.
        setFixAdminMessageInterceptor(getFixAdminMessageInterceptor());
    }
    
    /**
     * Two-by-two choice. BOOKFEED uses the RequireUsernamePassword interceptor for the engine, and
     * any other product uses the HotspotFXOrderEntry interceptor. An engine that is neither QFJ
     * nor FIXAJ gives the empty string.
     */
    @Override
    public String getFixAdminMessageInterceptor() 
    {
        String ret = "";
        
        FIXEngineManager.FIXEngine fixEngine = this.getFixEngine();
        
        if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE))
        {
        	if (this.getProduct().equals(HotspotFXProduct.BOOKFEED)) 
            {
        		ret = "com.melnodor.sb.adapter.fix.engine.quickfixj.RequireUsernamePasswordQFJAdminMessageInterceptor";
        	} 
            else 
            {
        		ret = "com.melnodor.sb.adapter.fix.engine.quickfixj.HotspotFXOrderEntryQFJMessageInterceptor";
        	}
        }
        else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE))
        {
        	if (this.getProduct().equals(HotspotFXProduct.BOOKFEED)) 
            {
        		ret = "com.melnodor.sb.adapter.fix.engine.antenna.RequireUsernamePasswordFIXAJMessageInterceptor";
        	} 
            else 
            {
        		ret = "com.melnodor.sb.adapter.fix.engine.antenna.HotspotFXOrderEntryFIXAJMessageInterceptor";
        	}
        }
        
        return ret;
    }
    
    /**
     * "HotspotFXQFJDictionary.xml" for QFJ, "HotspotFX" for FIXAJ, null otherwise; the product has
     * no effect here.
     */
    public String getDefaultAppDataDictionary()
    {
        String ret = null;
        
        FIXEngineManager.FIXEngine fixEngine = this.getFixEngine();
        
        if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE))
            ret = "HotspotFXQFJDictionary.xml";
        else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE))
            ret = "HotspotFX";
        
        return ret;
    }

    /**
     * @param prod the product to set
     */
    public void setProduct(HotspotFXProduct prod) 
    {
          // Only stores the value, and nothing in this class calls setFixAdminMessageInterceptor
          // again afterwards. Null is accepted, because getProduct replaces it with BOOKFEED.
          product = prod;
    }

    /**
     * @return the product
     */
    public HotspotFXProduct getProduct() 
    {
    	// Lazy default: a null product becomes BOOKFEED and is kept, so later reads and the equals
    	// checks above never see null.
    	if (product == null) product = HotspotFXProduct.BOOKFEED;
        return product;
    }
    
    /**
     * Fixed answers: the setting reads as true, while its enable query reports false.
     */
    public boolean getUseSenderSubIDToNameSession()
    {
    	return true;
    }
    
    public boolean shouldEnableUseSenderSubIDToNameSession()
    {
    	return false;
    }
}
