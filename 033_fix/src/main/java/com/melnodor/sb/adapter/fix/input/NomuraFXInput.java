/*
 * FIXInputBase subclass that requires its own license feature before running base typecheck, and
 * chooses an interceptor class and a default dictionary by FIX engine. The constructor computes
 * the interceptor name once from the engine current at that point and hands the same string to
 * both the admin and the application interceptor setters. Every lookup branches on getFixEngine()
 * in the same way.
 */
package com.melnodor.sb.adapter.fix.input;

import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

public class NomuraFXInput extends FIXInputBase {
    public static String ADAPTER_SHORT_NAME = "Nomura FX FIX Input";
    public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for Nomura FX B-2-B";

    public NomuraFXInput() {
        super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
        // Evaluated during construction, after super(), so the base must already report an engine
        // here.
        setFixAdminMessageInterceptor(getFixAdminMessageInterceptor());
        setFixAppMessageInterceptor(getFixAdminMessageInterceptor());
    }

    @Override
    public void typecheck() throws TypecheckException {
        // A missing feature stops typecheck before the base checks run.
        if (!LicenseHolder.allowFeature("Nomura FX adapter")) {
            throw new TypecheckException(getLocation(),
                    "A license is required to use the " + ADAPTER_NAME);
        }
        super.typecheck();
    }

    @Override
    public String getFixAdminMessageInterceptor() {
        String ret = "";

        FIXEngineManager.FIXEngine fixEngine = getFixEngine();

        // The engine is dereferenced, so it must be non-null; any third engine value leaves the
        // result as the empty string.
        if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
            ret = "com.melnodor.sb.adapter.fix.engine.quickfixj.NomuraFXQFJMessageInterceptor";
        } else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
            ret = "com.melnodor.sb.adapter.fix.engine.antenna.NomuraFXFIXAJMessageInterceptor";
        }

        return ret;
    }

    public String getDefaultAppDataDictionary() {
        String ret = null;

        FIXEngineManager.FIXEngine fixEngine = getFixEngine();

        // Unknown engines fall through and return null.
        if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
            ret = "NomuraQFJDictionary.xml";
        } else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
            ret = "Nomura";
        }

        return ret;
    }

}
