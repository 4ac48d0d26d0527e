/*
 * Generates a class whose static populate method fills one shared data class instance with an
 * application's constants. The constructor builds a schema with one field per constant in list
 * order, obtains the shared data class for it, and derives an MD5 hash of the names and expression
 * texts that names the generated class. getConstants registers the inner builder with the
 * bin-directory manager and returns a call to populate. The inner builder attaches the build's
 * future to that type and emits the populate code. The field position of each constant is the
 * shared index used by populate, defineConstants and defineConstantsAsParent.
 */
package com.melnodor.sb.dataclass;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.appgen.AppGenerator;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.activevoice.CompiledFunctionImpl;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.ConstantNamedSchemaItem;
import com.melnodor.sb.runtime.Evaluator;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * A "schema" class that holds the constants in an application.
 */
public class ConstantsGen
{
    private final DataClassGen storageGen;
    private final List<ConstantNamedSchemaItem> exprs;
    private final AppGenerator appGen;
    private final String hash;
    private final CG.Type type;
    private final Builder builder;

    /**
     * Builds the populate class on request; its hash is the one computed in the constructor, and
     * its header is the enclosing instance.
     */
    private class Builder implements BinDirManager.ArtifactBuilder<ConstantsGen>
    {

        @Override
        public CG.TopClassDecl buildArtifact()
        {
            // The declaration uses the header type's name but a non-cached type lookup.
            CG.TopClassDecl constantPopulator = new CG.TopClassDecl(CG.Type.forNameNonCached(type.getName()),
                    Modifier.PUBLIC, null);
            constantPopulator.addComment("constants: " + exprs);
            final CG.VarDecl runtimeEnvDecl = new CG.VarDecl(RuntimeEnv.class);
            final CG.VarDecl moduleDecl = new CG.VarDecl(Module.class);

            // populate(RuntimeEnv, Module) is static and returns the filled storage instance.
            CG.MethodDecl populateMethod = new CG.MethodDecl(_POPULATE_METHOD_NAME,
                    Modifier.PUBLIC | Modifier.STATIC, storageGen.getType(),
                    new CG.VarDecl[] { runtimeEnvDecl, moduleDecl });

            GenerationContext ctxt = new GenerationContext(populateMethod, null);
            ctxt.setModule(moduleDecl);
            ctxt.setProperty("RUNTIME_ENV", runtimeEnvDecl.ref());
            // A parent generator's constants are defined in the context before any constant
            // expression of this application is generated.
            AppGenerator parentGen = appGen.getParentGenerator();
            if (parentGen != null)
            {
                parentGen.defineConstantsAsParent(ctxt, moduleDecl);
            }

            CG.VarDecl dcDecl = storageGen.newVarDecl("constantStorage");
            ctxt.add(dcDecl);
            // i is the storage field index, matching the order in which the constructor added
            // schema fields.
            int i = 0;
            CG.VarDecl catchDecl = new CG.VarDecl(Exception.class);
            // All per-constant code runs inside one try block; any Exception is rethrown wrapped
            // in a RuntimeException.
            ctxt = ctxt.startTry();
            for (ConstantNamedSchemaItem it : exprs)
            {
                // The runtime environment is asked for an override string by constant name; null
                // means none was supplied.
                CG.VarDecl newVal = new CG.VarDecl(String.class, CG.unique("newValue"), runtimeEnvDecl
                        .call("getConstValue", CG.literal(it.getName())));
                ctxt.add(newVal);
                if (it.isOverwriteable())
                {
                    // With no override, the compiled default expression is stored; otherwise the
                    // override string is evaluated at runtime against the module and stored.
                    ctxt = ctxt.startIf(newVal.isNull());
                    storageGen.assignValue(ctxt, i, dcDecl, it.getExpr().calculate(ctxt));
                    ctxt = ctxt.addElse();
                    CLValue constDecl = storageGen.getValue(dcDecl, i);
                    CType exprType = it.getExpr().getType();
                    // Only values stored in one or two parts can be overwritten; any other layout
                    // fails while the code is being generated, not at runtime.
                    if (constDecl.getDeclCount() != 2 && constDecl.getDeclCount() != 1)
                    {
                        throw new StreamBaseRuntimeException("overwriting constant of type "
                                + exprType + " is not allowed");
                    }
                    CG.Expr evaluatedExpr = new CG.VarDecl(Object.class, CG.unique("evaluatedValue"),
                            new CG.StaticMethodCall(Evaluator.class, "evaluateWithModule", moduleDecl,
                                    newVal, runtimeEnvDecl).call("getValue"));
                    ctxt.add(evaluatedExpr);
                    // A null evaluation result marks the stored constant as null.
                    ctxt = ctxt.startIf(evaluatedExpr.isNull());
                    constDecl.setNull(ctxt);
                    ctxt = ctxt.addElse();

                    // The evaluated Object is converted to the stored form by type: a timestamp is
                    // unwrapped with getValue, a function yields its function base, a boolean is
                    // cast to Byte, and any other type is cast to its external object type.
                    if (exprType == CType.TIMESTAMP)
                    {
                        evaluatedExpr = evaluatedExpr.cast(
                                exprType.getExternalExpressionType().getObjectType()).call(
                                "getValue");
                    } else if (exprType.isFunction())
                    {
                        evaluatedExpr = evaluatedExpr.cast(CompiledFunctionImpl.class).call(
                                "getFunctionBase");
                    } else if (exprType == CType.BOOL)
                    {
                        evaluatedExpr = evaluatedExpr.cast(Byte.class);
                    } else
                    {
                        evaluatedExpr = evaluatedExpr.cast(exprType.getExternalExpressionType()
                                .getObjectType());
                    }
                    
                    // two-part values also carry a null flag, which must be cleared
                    if (constDecl.getDeclCount() == 2)
                    {
                        ctxt.add(constDecl.assign(1, CG.literal(false)));
                    }
                    ctxt.add(constDecl.assign(0, evaluatedExpr));
                    ctxt = ctxt.endIf();
                    // The warning is logged for every non-null override, including one that
                    // evaluated to null.
                    ctxt.add(new CG.StaticMethodCall(Msg.class, "warn", CG.literal("Overwriting value of constant named "+ it.getName() + " with runtime value of {0}"), newVal));
                    ctxt = ctxt.endIf();
                } else
                {
                    // Non-overwriteable constants always take their compiled value; a supplied
                    // override only produces a warning.
                    storageGen.assignValue(ctxt, i, dcDecl, it.getExpr().calculate(ctxt));
                    ctxt = ctxt.startIf(newVal.isNotNull());
                    ctxt.add(new CG.StaticMethodCall(Msg.class, "warn", CG.literal("Overwriting value of constant named "+ it.getName() + " with runtime value of {0} is NOT supported."), newVal));
                    ctxt = ctxt.endIf();
                }
                // Once the value is stored, the constant's name is bound in the context to its
                // storage slot.
                ctxt.defineField(it.getTupleHandle(), it.getName(), storageGen.getValue(dcDecl, i));
                i++;
            }
            ctxt = ctxt.addCatch(catchDecl);
            ctxt.add(new CG.Throw(RuntimeException.class, catchDecl));
            ctxt = ctxt.endTry();
            // The return follows the try block, so it runs only when no exception was rethrown.
            populateMethod.add(new CG.Return(dcDecl));
            constantPopulator.add(populateMethod);
            return constantPopulator;
        }

        @Override
        public String getHash()
        {
            return hash;
        }

        @Override
        public ConstantsGen getHeader(Future<?> buildPromise)
        {
            type.setTypePromise(buildPromise);
            return ConstantsGen.this;
        }
    }

    private static final String _CLASS_NAME_PREFIX = "Constants";
    private static final String _POPULATE_METHOD_NAME = "populate";

    public ConstantsGen(AppGenerator appGen, List<ConstantNamedSchemaItem> exprs)
    {
        this.appGen = appGen;
        this.exprs = exprs;
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        for (ConstantNamedSchemaItem it : exprs)
        {
            fields.add(new Schema.Field(it.getName(), it.getExpr().getType()
                    .createCompleteDataType()));
        }
        // The data class is obtained through the cache, so it is keyed on the schema built above.
        this.storageGen = DataClassCache.createSharedDataClass(new Schema(null, fields));
        hash = getHash(exprs);
        // The class name is the cached package, then "Constants", then the hash, so equal constant
        // lists map to the same class name.
        type = CG.Type.forName(DataClassCache.CACHED_PACKAGE + '.' + _CLASS_NAME_PREFIX + hash);
        this.builder = new Builder();
    }

    public Schema getSchema()
    {
        return storageGen.getSchema();
    }

    public int getConstantsCount()
    {
        return (exprs == null) ? 0 : exprs.size();
    }

    private String getHash(List<ConstantNamedSchemaItem> exprs)
    {
        // Each name and expression text is fed as its byte length, a colon and the bytes, keeping
        // boundaries unambiguous. For example, name "ab" with expression "c" digests "2:ab1:c",
        // while "a" with "bc" digests "1:a2:bc".
        MessageDigest digest = Util.newMD5Digest();
        for (ConstantNamedSchemaItem it : exprs)
        {
            byte[] nameBytes = it.getName().getBytes();
            byte[] exprBytes = it.getExpr().getStringRep().getBytes();
            digest.update((nameBytes.length + ":").getBytes());
            digest.update(nameBytes);
            digest.update((exprBytes.length + ":").getBytes());
            digest.update(exprBytes);
        }
        return Util.toHexString(digest.digest());
    }

    public DataClassGen getConstantDataClassGen()
    {
        return storageGen;
    }

    public CG.Expr getConstants(CG.Expr runtimeEnv, CG.Expr moduleRef)
    {
        // Registering the builder lets the manager set the type promise on the type that the
        // returned call refers to.
        BinDirManager.getManager().getHeader(builder);

        return new CG.StaticMethodCall(type, _POPULATE_METHOD_NAME, runtimeEnv, moduleRef);

    }

    /**
     * Binds each constant name to field i of the given instance, in the same positional order as
     * the schema and populate.
     */
    public void defineConstants(GenerationContext ctxt, CG.Expr dcInstance)
    {
        int i = 0;
        for (ConstantNamedSchemaItem it : exprs)
        {
            ctxt.defineField(it.getTupleHandle(), it.getName(), storageGen.getValue(dcInstance, i));
            i++;
        }
    }
    
    /**
     * Performs the same positional binding as defineConstants.
     */
    public void defineConstantsAsParent(GenerationContext ctxt, CG.Expr dcInstance)
    {
        int i = 0;
        for (ConstantNamedSchemaItem it : exprs)
        {
            ctxt.defineField(it.getTupleHandle(), it.getName(), storageGen.getValue(dcInstance, i));
            i++;
        }
    }

}
