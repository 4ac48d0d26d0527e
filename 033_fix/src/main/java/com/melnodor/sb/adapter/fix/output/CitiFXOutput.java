/*
 * Defines the Citi FX output adapter on top of FIXOutputBase and adds a product setting that
 * chooses between the spot and RFX data dictionaries. The constructor registers one
 * engine-dependent interceptor class name as both the admin and the application interceptor.
 * typecheck demands the matching license before the base checks run. getDefaultAppDataDictionary
 * combines the FIX engine with getProduct. The product field starts null, and getProduct fills in
 * PROD_SPOT on first read, so the spot dictionary applies until setProduct picks otherwise.
 */
package com.melnodor.sb.adapter.fix.output;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.internal.AltNamedEnum;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * CITI FX CONNECTIVITY Adapter
 */
 @SuppressWarnings("nls")
public class CitiFXOutput extends FIXOutputBase {
     
    private static final long serialVersionUID = -8341456109953762841L;

    public static String ADAPTER_SHORT_NAME = "Citi FX FIX Output";
    public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for CitiFX";
    
    /**
     * Each constant carries an XML name, which toString returns (PROD_SPOT prints as EFS), and a
     * single display name held in a one-element altNames list.
     */
    public enum SupportedProduct implements AltNamedEnum {
        PROD_SPOT("EFS","Spot"),
        PROD_RFX("RFS","RFX");

        private final String xmlName;
        private final List<String> altNames;
        SupportedProduct(String XMLname, String displayName) {
            this.xmlName = XMLname;
            this.altNames = new ArrayList<String>(1);
            this.altNames.add(displayName);
        }

        @Override
        public String toString() {
            return xmlName;
        }

        public List<String> altNames() {
            return altNames;
        }
     
    }
    
    private SupportedProduct product;

    /**
     * Default constructor. Should always pass ADAPTER_SHORT_NAME in super call,
     * and call setFixAdminMessageInterceptor, if one is to be used.
     */
    public CitiFXOutput() {
        super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
        // The interceptor name does not depend on the product, so it can be resolved here before
        // any product is set.
        setFixAdminMessageInterceptor(getFixAdminMessageInterceptor());
        setFixAppMessageInterceptor(getFixAdminMessageInterceptor());
    }

    /**
     * Check for fundamental configuration errors.
     * 
     * {@inheritDoc}
     */
    @Override
    public void typecheck() throws TypecheckException {
        // Throw an exception on license error
        if (!LicenseHolder.allowFeature("CITI FX adapter")) {
            throw new TypecheckException(getLocation(),
                 String.format("A '%s' license is required to use the %s", "CITI FX adapter", ADAPTER_NAME));

        }

        super.typecheck();
    }

    @Override
    public String getFixAdminMessageInterceptor() {
        // Stays empty when the engine matches neither QFJ_ENGINE nor FIXAJ_ENGINE.
        String ret = "";
        FIXEngineManager.FIXEngine fixEngine = getFixEngine();
         if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
            ret = "com.melnodor.sb.adapter.fix.engine.quickfixj.CitiFXQFJMessageInterceptor";
        } else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
            ret = "com.melnodor.sb.adapter.fix.engine.antenna.CitiFXFIXAJMessageInterceptor";
        }
        return ret;
    }
 
    public void setProduct(SupportedProduct prod) {this.product = prod;}

    /** Default is {@link SupportedProduct#PROD_SPOT}. */
    public SupportedProduct getProduct() {
        // Stores PROD_SPOT the first time no product is found, so later reads return that same
        // default.
        if(product == null)
            product = SupportedProduct.PROD_SPOT;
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
        	// Any product other than PROD_SPOT (the enum's only other constant is PROD_RFX) maps
        	// to an RFX dictionary. With no engine match the result stays null.
        	if (getProduct().equals(SupportedProduct.PROD_SPOT)) {
        		ret = "CitiFXESPQFJDictionary.xml";
        	} else {
        		ret = "CitiFXRFXQFJDictionary.xml";           		
        	}
        } else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
           	if (getProduct().equals(SupportedProduct.PROD_SPOT)) {
           		ret = "CitiFXESP";
           	} else {
           		ret = "CitiFXRFX";
           		}
           	}
        return ret;
    }
    
}
