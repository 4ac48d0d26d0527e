package com.melnodor.sb.adapter.fix.input;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

import java.net.URL;

/**
 * Manages the LimeFIXInput adapter. Merely a specialized version of
 * FIXInputBase with different defaults and icons.
 */
public class LimeFIXInput extends FIXInputBase {
	
    static final long serialVersionUID = 4243710383310890149L;
	
    public static String ADAPTER_SHORT_NAME = "Lime FIX Input";
    public static String ADAPTER_NAME = "TIBCO StreamBase Input Adapter for Lime Brokerage";
    
    /**
     * Constructor.
     */
    public LimeFIXInput() {
    	// The interceptor name is computed once here, from whatever engine getFixEngine() reports
    	// after the base constructor has finished.
    	super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
    	// Override FIXInputBase's configuration of the admin message interceptor.
    	// This one will be appropriate for whichever engine is selected.
    	setFixAdminMessageInterceptor(getFixAdminMessageInterceptor());
    }
    
    /**
     * Conditionally allow running of the typecheck based on the loaded
     * license.
     * 
     * @throws TypecheckException
     */
    @Override
    public void typecheck() throws TypecheckException {
        // The license check runs before super.typecheck(), so no base-class checks run without the
        // "Lime FIX adapter" feature.
        if (!LicenseHolder.allowFeature("Lime FIX adapter")) {
            throw new TypecheckException(getLocation(),
                "A license is required to use the " + ADAPTER_NAME);
        }
        super.typecheck();
    }
    
    /**
     * Gets the Lime FIX icon matching the requested kind.
     * 
     * @param iconType The kind of icon requested.
     * @return The icon resource, or null for other kinds.
     */
    public URL getIconResource(Operator.IconKind iconType) {
        switch (iconType) {
           case CANVAS_OVERLAY_ICON:
               return getClass().getResource("/com/melnodor/sb/adapter/fix/limefix_24x24.png");
           case PALETTE_ICON_LARGE:
               return getClass().getResource("/com/melnodor/sb/adapter/fix/limefix_32x32.png");
           case PALETTE_ICON_SMALL:
               return getClass().getResource("/com/melnodor/sb/adapter/fix/limefix_16x16.png");
        }
        // Any other icon kind gets null. getResource also gives null when the image is not on the
        // classpath.
        return null;
    }

    /**
     * Always false for this input adapter, whichever engine is selected.
     */
    public boolean shouldEnableFixAdminMessageInterceptor() {
    	return false;
    }
    
    /**
     * Gets the message interceptor class for the selected engine.
     * 
     * @return The fully qualified interceptor class name, or the empty string
     *         for any other engine.
     */
    public String getFixAdminMessageInterceptor() {
    	String ret = "";
    	FIXEngineManager.FIXEngine fixEngine = getFixEngine();
    	// getFixEngine() must not return null here, or equals throws NullPointerException. The
    	// returned strings are fully qualified class names and must match those classes exactly.
    	if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
    		ret = "com.melnodor.sb.adapter.fix.engine.quickfixj.LimeFIXQFJAdminMessageInterceptor";
    	} else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
    		ret = "com.melnodor.sb.adapter.fix.engine.antenna.LimeFIXFIXAJMessageInterceptor";
    	}
		return ret;
	}
    
    /**
     * Gets the default dictionary file specific to this adapter that matches the
     * selected engine.
     * 
     * @return The filename of the default dictionary, or null.
     */
	public String getDefaultAppDataDictionary() {
    	String ret = null;
    	FIXEngineManager.FIXEngine fixEngine = getFixEngine();
    	if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
    		ret = "LimeFIXQFJDictionary.xml";
    	} else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
    		// QFJ_ENGINE gets an XML file name, while FIXAJ_ENGINE gets a bare name with no
    		// extension. Any other engine gets null.
    		ret = "LimeFIX";
    	}
    	return ret;
	}


}
