/*
 * Configures a licensed FIX input operator with a string product setting that, together with the
 * FIX engine, controls the admin message interceptor and the default application data dictionary.
 * getProduct turns a null or blank product into PROD_ORDERS before any lookup uses it.
 * supportedProductsArray holds the choices that CurrenexInputBeanInfo offers for the product
 * property.
 */
package com.melnodor.sb.adapter.fix.input;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

public class CurrenexInput extends FIXInputBase {
	static final long serialVersionUID=-3824015596564077643L;
	public static String ADAPTER_SHORT_NAME = "Currenex Input";
	public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for Currenex";
	
	public final static String PROD_ORDERS="FIX Orders ESP"; 
	public final static String PROD_MAKER="FIX Maker ESP"; 
	public final static String[] supportedProductsArray = {PROD_ORDERS,PROD_MAKER}; 
	
	private String product; //from list of supported products
	
	public CurrenexInput() { 
		super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
		// At construction product is still unset, so getProduct defaults it to PROD_ORDERS and the
		// Orders interceptor for the current engine is installed; a later setProduct call does not
		// rerun this.
		this.setFixAdminMessageInterceptor(getFixAdminMessageInterceptor());
	}
	
	@Override
	public void typecheck() throws TypecheckException {
		if (!LicenseHolder.allowFeature("Currenex adapter")) {
			throw new TypecheckException(this.getLocation(), "A license is required to use the " + ADAPTER_NAME);
		}
		super.typecheck();
	}

	//hide interceptor
	public boolean shouldEnableFixAdminMessageInterceptor() {
		return false;
	}
	@Override
	public String getFixAdminMessageInterceptor() {
		// no admin message interceptor for Maker
		if(this.getProduct().equals(PROD_MAKER)) {
			return "";
		}		
		String ret = "";
		FIXEngineManager.FIXEngine fixEngine = this.getFixEngine();
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
			ret = "com.melnodor.sb.adapter.fix.engine.quickfixj.CurrenexQFJAdminMessageInterceptor";
		} else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
			ret = "com.melnodor.sb.adapter.fix.engine.antenna.CurrenexFIXAJMessageInterceptor";
		}
		return ret;
	}
	public void setProduct(String prod) {
		this.product=prod;
	}
	
	public String getProduct() {
		// Blank strings count as unset: "  " becomes PROD_ORDERS, and that value is also stored
		// back into the field.
		if (product == null || product.trim().length() == 0) {
			this.product = PROD_ORDERS;
		}
		return product; 
	}
	
	public boolean shouldEnableProduct() {
		return !this.getIsLinkedToAdapter();
	}
	
	public String getDefaultAppDataDictionary() {
		String ret = null;
		FIXEngineManager.FIXEngine fixEngine = this.getFixEngine();
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
			// Any product other than PROD_ORDERS, including an unknown string, takes the Maker
			// branch; for example PROD_MAKER with QFJ_ENGINE gives
			// "CurrenexMakerQFJDictionary.xml".
			if (this.getProduct().equals(PROD_ORDERS)) {
				ret = "CurrenexQFJDictionary.xml";
			}
			else {
				ret = "CurrenexMakerQFJDictionary.xml";
			}
		} else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
			if (this.getProduct().equals(PROD_ORDERS)) {
				ret = "Currenex";
			}
			else {
				ret = "CurrenexMaker";
			}
		}
		return ret;
	}

}
