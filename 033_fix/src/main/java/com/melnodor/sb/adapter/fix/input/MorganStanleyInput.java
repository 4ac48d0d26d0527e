/*
 * Input operator built on FIXInputBase that checks a license feature at typecheck and, for each
 * FIX engine, supplies an interceptor class name and a default dictionary name. The constructor
 * asks getFixAdminMessageInterceptor() for a name and stores that same name as both the admin and
 * the application interceptor. typecheck() checks the license first and only then delegates to the
 * base check.
 */
package com.melnodor.sb.adapter.fix.input;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

public class MorganStanleyInput extends FIXInputBase {
    /**
     * Passed to the base constructor and placed in license error messages; because the field is
     * not final, reassigning it changes later messages and new instances.
     */
    public static String ADAPTER_SHORT_NAME = "Morgan Stanley Input";
    public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for Morgan Stanley FX";

    public MorganStanleyInput() {
        super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
        // Runs after super(), so the name depends on whatever engine getFixEngine() reports at
        // construction time.
        setFixAdminMessageInterceptor(getFixAdminMessageInterceptor());
        setFixAppMessageInterceptor(getFixAdminMessageInterceptor());
    }

    @Override
    public void typecheck() throws TypecheckException {
        // Throws before super.typecheck(), so base validation never runs without the feature.
        if (!LicenseHolder.allowFeature("Morgan Stanley adapter")) {
            throw new TypecheckException(getLocation(),
                    "A license is required to use the " + ADAPTER_NAME);
        }
        super.typecheck();
    }

    @Override
    public String getFixAdminMessageInterceptor() {
        String ret = "";

        FIXEngineManager.FIXEngine fixEngine = getFixEngine();

        // getFixEngine() must not return null, because equals is called on it; an engine that is
        // neither of these two yields the empty string.
        if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
            ret = "com.melnodor.sb.adapter.fix.engine.quickfixj.MorganStanleyFXQFJMessageInterceptor";
        } else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
            ret = "com.melnodor.sb.adapter.fix.engine.antenna.NomuraFXFIXAJMessageInterceptor";
        }

        return ret;
    }

    public String getDefaultAppDataDictionary() {
        String ret = null;

        FIXEngineManager.FIXEngine fixEngine = getFixEngine();

        // Returns null for any engine other than QFJ_ENGINE or FIXAJ_ENGINE.
        if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
            ret = "MSQFJDictionary.xml";
        } else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
            ret = "MS";
        }

        return ret;
    }
}
