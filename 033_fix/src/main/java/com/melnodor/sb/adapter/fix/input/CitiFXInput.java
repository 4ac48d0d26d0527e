/*
 * Sets up a licensed FIX input operator whose default dictionary depends on both the FIX engine
 * and a selectable product. The constructor installs one engine-specific interceptor class name as
 * both the admin and the application message interceptor. getProduct falls back to PROD_SPOT when
 * nothing was set, and getDefaultAppDataDictionary reads it, so an unset product yields the spot
 * dictionary. SupportedProduct supplies the values that CitiFXInputBeanInfo offers for the product
 * property.
 */
package com.melnodor.sb.adapter.fix.input;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.internal.AltNamedEnum;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the TIBCO StreamBase Adapter for CitiFX.
 */
public class CitiFXInput extends FIXInputBase {
	private static final long serialVersionUID=-5490411119456260930L;
	public static String ADAPTER_SHORT_NAME = "Citi FX FIX Input";
	public static String ADAPTER_NAME = "TIBCO StreamBase Input Adapter for CitiFX";
	
	/**
	 * The supported Citi FX product types.
	 */
	public enum SupportedProduct implements AltNamedEnum {
		/** XML name "EFS", displayed as "Spot". */
		PROD_SPOT("EFS", "Spot"),
		/** XML name "RFS", displayed as "RFX". */
		PROD_RFX("RFS", "RFX");
		
		/**
		 * The value that toString returns, for example "EFS" for PROD_SPOT.
		 */
		private final String xmlName;
		/**
		 * A one-element list holding the display name, such as "RFX" for PROD_RFX; altNames hands
		 * back this same list object.
		 */
		private final List<String> altNames;
		
		SupportedProduct(String XMLname, String displayName) {
			this.xmlName = XMLname;
			this.altNames = new ArrayList<String>(1);
			this.altNames.add(displayName);
		}
		
		@Override
		public String toString() {
			return this.xmlName;
		}
		
		public List<String> altNames() {
			return this.altNames;
		}
	}

	
	private SupportedProduct product;
	
	public CitiFXInput() {
		super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
		this.setFixAdminMessageInterceptor(getFixAdminMessageInterceptor());
		// The application interceptor receives the same class name as the admin one, since both
		// come from getFixAdminMessageInterceptor.
		this.setFixAppMessageInterceptor(getFixAdminMessageInterceptor());
	}
	
	@Override
	public void typecheck() throws TypecheckException {
		if (!LicenseHolder.allowFeature("CITI FX adapter")) {
			throw new TypecheckException(this.getLocation(),
					String.format("A '%s' license is required to use the %s", "CITI FX adapter",
							ADAPTER_NAME));
		}
		super.typecheck();
	}
	
	@Override
	public String getFixAdminMessageInterceptor() {
		String ret = "";
		FIXEngineManager.FIXEngine fixEngine = this.getFixEngine();
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
			ret = "com.melnodor.sb.adapter.fix.engine.quickfixj.CitiFXQFJMessageInterceptor";
		} else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
			ret = "com.melnodor.sb.adapter.fix.engine.antenna.CitiFXFIXAJMessageInterceptor";
		}
		return ret;
	}
	
	public void setProduct(SupportedProduct prod) {
		this.product = prod;
	}
	
	public SupportedProduct getProduct() {
		// A null product is replaced with PROD_SPOT and stored, so every later call returns that
		// stored value until setProduct changes it.
		if (this.product == null) {
			this.product = SupportedProduct.PROD_SPOT;
		}
		return this.product;
	}
	
	public boolean shouldEnableProduct() {
		return !this.getIsLinkedToAdapter();
	}
	
	public String getDefaultAppDataDictionary() {
		String ret = null;
		FIXEngineManager.FIXEngine fixEngine = this.getFixEngine();
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
			// Example: with FIXAJ_ENGINE and PROD_RFX this returns "CitiFXRFX"; any product other
			// than PROD_SPOT takes the RFX branch.
			if (this.getProduct().equals(SupportedProduct.PROD_SPOT)) {
				ret = "CitiFXESPQFJDictionary.xml";
			}
			else {
				ret = "CitiFXRFXQFJDictionary.xml";
			}
		} else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
			if (this.getProduct().equals(SupportedProduct.PROD_SPOT)) {
				ret = "CitiFXESP";
			}
			else {
				ret = "CitiFXRFX";
			}
		}
		return ret;
	}

}
