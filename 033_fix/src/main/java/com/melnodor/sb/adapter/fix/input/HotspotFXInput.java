/*
 * Configures the shared FIX input operator for one venue, where a product choice decides which
 * admin message interceptor is used. The product defaults lazily to BOOKFEED, and the interceptor
 * getter branches first on the engine and then on the product. The constructor stores the
 * interceptor name through the base setter. Session naming by SenderSubID is fixed on and cannot
 * be edited.
 */
package com.melnodor.sb.adapter.fix.input;

import com.melnodor.sb.adapter.fix.FIXEngineManager;

/**
 * Input operator for the StreamBase Adapter for KCG Hotspot FX.
 */
public class HotspotFXInput extends FIXInputBase {
	public static String ADAPTER_SHORT_NAME = "KCG Hotspot FX FIX Input";
	public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for KCG Hotspot FX";
	
	/**
	 * Each constant carries a display name, and toString returns it, so any text built from a
	 * value shows the display name rather than the constant name.
	 */
	public enum HotspotFXProduct {
		BOOKFEED("BookFeed (Market Data)"),
		ORDERENTRY("Order Entry / Execution");
		private final String displayName;
		HotspotFXProduct(String display) {
			displayName = display;
		}

		@Override
		public String toString() {
			return displayName;
		}
	};
	
	/**
	 * Left null until getProduct or setProduct assigns it.
	 */
	private HotspotFXProduct product;

	public HotspotFXInput() {
		super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
		// At this point product is still null, so getProduct fills in BOOKFEED and the book feed
		// interceptor for the current engine is stored.
		setFixAdminMessageInterceptor(getFixAdminMessageInterceptor());
	}

	@Override
	public String getFixAdminMessageInterceptor() {
		String ret = "";
		FIXEngineManager.FIXEngine fixEngine = getFixEngine();
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
			// Any product other than BOOKFEED, which is currently only ORDERENTRY, takes the order
			// entry interceptor.
			if (getProduct().equals(HotspotFXProduct.BOOKFEED)) {
				ret = "com.melnodor.sb.adapter.fix.engine.quickfixj.RequireUsernamePasswordQFJAdminMessageInterceptor";
			} else {
				ret = "com.melnodor.sb.adapter.fix.engine.quickfixj.HotspotFXOrderEntryQFJMessageInterceptor";
			}
		} else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
			if (getProduct().equals(HotspotFXProduct.BOOKFEED)) {
				ret = "com.melnodor.sb.adapter.fix.engine.antenna.RequireUsernamePasswordFIXAJMessageInterceptor";
			} else {
				ret = "com.melnodor.sb.adapter.fix.engine.antenna.HotspotFXOrderEntryFIXAJMessageInterceptor";
			}
		}
        // Empty string when the engine matches neither branch.
        return ret;
	}

	public String getDefaultAppDataDictionary() {
		String ret = null;
		FIXEngineManager.FIXEngine fixEngine = getFixEngine();
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
			// The dictionary depends only on the engine, not on the product.
			ret = "HotspotFXQFJDictionary.xml";
		} else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
			ret = "HotspotFX";
		}
        return ret;
	}


	/**
	 * Stores the value without re-running the interceptor selection made in the constructor.
	 */
	public void setProduct(HotspotFXProduct prod) {
		product = prod;
	}
	
	public HotspotFXProduct getProduct() {
		// A null product, whether never set or set to null, turns into BOOKFEED and is stored, so
		// callers never see null.
		if (product == null) {
			product = HotspotFXProduct.BOOKFEED;
		}
		return product;
	}
	
	public boolean shouldEnableProduct() {
		// Product is editable only when the operator is not linked to an adapter.
		return !getIsLinkedToAdapter();
	}

	/**
	 * Returns true unconditionally, and the property is never editable because its enable check
	 * always returns false.
	 */
	public boolean getUseSenderSubIDToNameSession() {
		return true;
	}

	public boolean shouldEnableUseSenderSubIDToNameSession() {
		return false;
	}
}
