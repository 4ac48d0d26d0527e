package com.melnodor.sb.appgen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.ModuleReference;

/**
 * Simple inlinable methods for CaptureManager and possibly more generated code.
 */
public class CaptureManagerGen {

    /**
     * Generate a call to gain access to the parent (CaptureManager) of the
     * current one.
     * 
     * @param ctxt
     * @return the generated call
     */
    public static CG.Expr getParent(GenerationContext ctxt) {

        // The capture manager must be in scope. The assert is checked only when assertions are
        // enabled.
        CG.Expr cm = ctxt.getCaptureManager();
        
        assert cm != null;
        
        return cm.call("getParent");
    }

    /**
     * Generate a call to gain access to the right schema of the references
     * capture.
     * 
     * @param ctxt
     * @return the variable holding the schema
     */
    public static CG.VarDecl getSchemaOfCapture(GenerationContext ctxt, String captureName) {
        CG.Expr cm = ctxt.getCaptureManager();
        assert cm != null;
        assert !cm.equals(CG.Null);
        // Declares a local in the generated code so the lookup runs once; callers refer to the
        // variable.
        CG.VarDecl schema = new CG.VarDecl(Schema.class, null, cm.call("getSchemaOfCapture", CG.literal(captureName)));
        ctxt.add(schema);
        return schema;
    }
    
    /**
     * Generates a new CaptureManager for this module.
     * For top-level modules it gets a CapturedSchemas from the app's stream and table schemas.
     * For sub-modules, it creates one from the module's schema bindings.
     * It if the sub-module is non-hygienic, it returns the parent-module's
     * capture manager.
     * 
     * @param ctxt
     * @param ref
     * @param app
     * @param parentModule
     * @return a CaptureManager.
     */
    public static CG.Expr makeCaptureManager(GenerationContext ctxt, ModuleReference ref, App app, CG.Expr parentModule) {
        // A non-hygienic sub-module shares its parent's capture manager instead of getting its
        // own.
        if (ref != null && !ref.isHygienic()) {
            return parentModule.call("getCaptureManager");
        } else {
            // A null ref means a top-level module.
            CapturedSchemas capturedSchemas = (ref == null) 
                ? CapturedSchemas.makeForTopLevel(AppGenUtil.getStreamAndTableSchemas(app)) 
                : ref.getSchemaBindings();
            return new CG.New(CaptureManager.class, new CG.Expr[] { generateRuntimeCapturedSchemas(ctxt, capturedSchemas, false), CG.staticCall(CaptureManager.class, "findCaptureManager", parentModule) });
        }
    }
    
    /**
     * Generates CG that constructs a runtime CapturedSchemas object from compiler CapturedSchemas object 
     * near the current location in the CG. If asVarDecl is true, returns the generated runtime 
     * CapturedSchemas-typed VarDecl, otherwise the generated New expression. 
     * 
     * @param ctxt
     * @param capturedSchemas
     * @param asVarDecl
     * @return the generated expression
     */
    public static CG.Expr generateRuntimeCapturedSchemas(GenerationContext ctxt, CapturedSchemas capturedSchemas, boolean asVarDecl)
    {
        // Empty and inline: a plain new expression, with no local declared.
        if (capturedSchemas.isEmpty() && !asVarDecl) {
            return new CG.New(CapturedSchemas.class);
        }
        // Otherwise declare a local and add one putWithSource per captured name, in keySet order.
        CG.VarDecl runtimeCapturedSchemas = new CG.VarDecl(CapturedSchemas.class, null, new CG.New(CapturedSchemas.class)); 
        ctxt.add(runtimeCapturedSchemas);
        for (String key : capturedSchemas.keySet()) {
            ctxt.add(runtimeCapturedSchemas.call("putWithSource", CG.literal(key), CG.literal(capturedSchemas.get(key)), CG.literal(capturedSchemas.getSource(key))));
        }
        return runtimeCapturedSchemas;
    }   
}
