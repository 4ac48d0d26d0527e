/*
 * Carries the state used while generating one module's code: the class being built, its start,
 * resume and suspend methods, its shutdown block, its profiling holder class and field, and its
 * type bindings, all fixed at construction. Two maps fill in as generation proceeds: create-tuple
 * method declarations keyed by a hash string, and variable declaration lists cached per schema.
 * Init blocks are not held here but fetched from the owning AppGenerator on each request.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.InitLevels;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemGenerationContext {
    
    private final CG.ClassDecl clazz;
    private final AppGenerator appgen;
    private final Map<String, CMethodDecl> createTupleMethods = new HashMap<String, CMethodDecl>();
    /**
     * Cache keyed by Schema, relying on its equals and hashCode, so each schema's field list is
     * converted once and the same list instance is returned on later calls.
     */
    private final Map<Schema, List<CVarDecl>> cvarDeclListCache = new HashMap<Schema, List<CVarDecl>>();
    private final CG.MethodDecl resumeMethod;
    private final CG.MethodDecl startMethod;
    private final CG.MethodDecl suspendMethod;
    private final CG.StmtContainer shutdownBlock;
    private final CG.InnerClassDecl profileStateHolderClazz;
    private final CG.FieldDecl profileStateHolderField;
    private final Map<String, Schema> typeBindings;
    
    public ItemGenerationContext(AppGenerator appgen,
                                 CG.ClassDecl clazz,
                                 CG.InnerClassDecl profileStateHolderClazz,
                                 CG.FieldDecl profileStateHolderField,
                                 CG.StmtContainer shutdownBlock,
                                 CG.MethodDecl startMethod,
                                 CG.MethodDecl resumeMethod,
                                 CG.MethodDecl suspendMethod,
                                 Map<String, Schema> typeBindings) {
        this.appgen = appgen;
        this.clazz = clazz;
        this.profileStateHolderClazz = profileStateHolderClazz;
        this.profileStateHolderField = profileStateHolderField;
        this.resumeMethod = resumeMethod;
        this.startMethod = startMethod;
        this.shutdownBlock = shutdownBlock;
        this.suspendMethod = suspendMethod;
        this.typeBindings = typeBindings;
    }

    public List<CVarDecl> getCVarDeclList(Schema schema) {
        List<CVarDecl> ret = cvarDeclListCache.get(schema);
        // On a miss, the schema's fields are mapped to C types and then to variable declarations;
        // callers share the returned list, so modifying it changes what later calls return.
        if (ret == null) {
            ret = CUtil.toVarDecls(CUtil.toCTypes(schema.getFields()));
            cvarDeclListCache.put(schema, ret);
        }
        return ret;
    }

    public CG.ClassDecl getContainingModule() {
        return clazz;
    }

    public AppGenerator getAppgen() {
        return appgen;
    }

    /**
     * Returns null when no method was registered for the hash string; pair with
     * addCreateTupleMethod to reuse one method per hash.
     */
    public CMethodDecl getCreateTupleMethod(String hashString) {
        return createTupleMethods.get(hashString);
    }

    /**
     * A second registration under the same hash string replaces the first.
     */
    public void addCreateTupleMethod(String hashString, CMethodDecl createTupleMethod) {
        createTupleMethods.put(hashString, createTupleMethod);
    }

    /**
     * Returns the statement container for initialization code at the
     * specified initialization level.
     */
    public CG.StmtContainer getInitBlock(InitLevels.Blocks blockid) {
        return appgen.getInitBlock(blockid);
    }
    
    /**
     * Returns the profile state holder class that contains the
     * module-specific profiling state for the current module.
     * 
     * @return the profile state holder class
     */
    public CG.InnerClassDecl getProfileStateHolderClazz() {
        return profileStateHolderClazz;
    }

    public CG.FieldDecl getProfileStateHolderField() {
        return this.profileStateHolderField;
    }
    
    /**
     * Builds a field access on this, typed as the module class, so generated code reads the
     * profiling holder from the current module instance.
     */
    public CG.Expr getProfileStateHolderFieldRef() {
        return this.profileStateHolderField.ref(new CG.This(clazz.type));
    }

    public CG.MethodDecl getResumeMethod() {
        return resumeMethod;
    }
    
    public CG.StmtContainer getShutdownBlock() {
        return shutdownBlock;
    }
    
    public CG.MethodDecl getStartMethod() {
        return startMethod;
    }

    public CG.MethodDecl getSuspendMethod() {
        return suspendMethod;
    }
    
    public Map<String, Schema> getTypeBindings() {
        return typeBindings;
    }

}
