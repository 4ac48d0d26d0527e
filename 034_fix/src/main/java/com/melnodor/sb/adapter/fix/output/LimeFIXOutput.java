package com.melnodor.sb.adapter.fix.output;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

import java.net.URL;

/**
 * Manages the LimeFIX adapter. Merely a specialized version of FIXOutputBase
 * with different defaults and icons.
 * 
 */
public class LimeFIXOutput extends FIXOutputBase {

    /**
     * Keep this fixed so serialized instances stay compatible across builds.
     */
    static final long serialVersionUID = 1597808156705067770L;

    public static String ADAPTER_SHORT_NAME = "Lime FIX Output";
    public static String ADAPTER_NAME = "TIBCO StreamBase Output Adapter for Lime Brokerage";
    
    /**
     * Constructor.
     */
    public LimeFIXOutput() {
    	// This runs after super(...), so the name reflects the engine getFixEngine() reports once
    	// base setup is done. It is not recomputed here if the engine changes later.
    	super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
    	// Override FIXOutputBase's configuration of the admin message interceptor.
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
        // The input adapter checks the same feature string. The check comes first, so an
        // unlicensed adapter fails before any base-class typecheck.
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
        // Other icon kinds get null, as does any image missing from the classpath.
        return null;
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
    	// This assumes getFixEngine() is non-null, since equals on a null engine throws. Engines
    	// other than QFJ_ENGINE and FIXAJ_ENGINE leave the empty string.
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
    		// FIXAJ_ENGINE takes a bare dictionary name, while QFJ_ENGINE takes an XML file name.
    		// Other engines get null.
    		ret = "LimeFIX";
    	}
    	return ret;
	}

}
