/*
 * Turns a parsed function literal into a bound CFunctionExpr by binding its body twice.
 * preliminaryBodyTypecheck binds the body once in a scratch context to learn its type and the
 * lookups it contains, and computeType checks that type against any declared return type.
 * constructBoundVersion then sorts those lookups to decide which outer values must be captured
 * into an environment schema. Finally it binds the body again in a context that holds the
 * metadata, recursion, environment and argument handles. A literal with no body but with a
 * declared return type becomes a typed null value instead.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.type.CBuiltinType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.ir.SchemaFieldTypeIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A function literal that is unbound.
 */
public class UnboundFunctionLiteral extends UnboundExpr {

    /**
     * The *_QUALIFIER strings are passed with each handle to addFieldReferences, while the
     * *_HANDLE_NAME strings are the keys under which handles are looked up and hidden in an
     * ExprContext; the metadata pair shares a value but serves these two roles.
     */
    public static final String METADATA_QUALIFIER = "metadata";

    public static final String ENVIRONMENT_QUALIFIER = "__environment";

    public static final String RECURSION_QUALIFIER = "__recursion";

    public static final String ARGUMENTS_QUALIFIER = "__arguments";

    public static final String METADATA_HANDLE_NAME = "metadata";

    public static final String ENVIRONMENT_HANDLE_NAME = "environment";

    public static final String RECURSION_HANDLE_NAME = "recursion";

    public static final String ARGUMENTS_HANDLE_NAME = "arguments";

    /**
     * Declared parameter list; each bind turns it into an argument Schema through
     * createSchema(ctxt).
     */
    private final SchemaIr schema;

    /**
     * May be null when no return type is declared; the body's own type is then used, recursion is
     * refused, and a literal without a body is rejected.
     */
    private final SchemaFieldTypeIr retType;

    private final LocatedString name;

    /**
     * Null for a null function literal, which is only accepted when retType is set.
     */
    private final SBExpr bodyUnbound;

    private final boolean isCacheable;

    public UnboundFunctionLiteral(Location loc, LocatedString name, SchemaIr schema, SchemaFieldTypeIr retType, SBExpr body,
            boolean isCacheable) throws ExprException {
        super(loc, Collections.<SBExpr> emptyList());
        this.schema = schema;
        this.retType = retType;
        this.name = name;
        this.bodyUnbound = body;
        this.isCacheable = isCacheable;
    }

    /**
     * Registered under the handle names in the contexts a body is bound in, so a literal nested in
     * that body never shares the handles of the enclosing one.
     */
    private static final TupleHandle NESTED = new TupleHandle("nested");

    /**
     * Reuses the handle already registered under this name in the context and creates a fresh one
     * only when none exists or the literal is nested in another.
     */
    private static TupleHandle getHandle(ExprContext ctxt, String name) {
        TupleHandle ret = ctxt.getHandle(name);
        if (ret == null || ret == NESTED) {
            return new TupleHandle(name);
        }
        return ret;
    }

    /**
     * Writes NESTED under all four handle names in the given child context, so that getHandle,
     * called while binding a literal inside this body, creates fresh handles instead of reusing
     * this literal's.
     */
    private static void hideHandles(ExprContext bodyCtxt) {
        for (String name : new String[] { RECURSION_HANDLE_NAME, METADATA_HANDLE_NAME, ARGUMENTS_HANDLE_NAME,
                ENVIRONMENT_HANDLE_NAME }) {
            bodyCtxt.addHandle(name, NESTED);
        }
    }

    /**
     * Is the user-defined function cacheable? A function is cacheable if it is
     * labeled with "@cacheable".
     */
    public boolean isCacheable() {
        return isCacheable;
    }

    @Override
    protected AggregateExpr constructBoundVersion(ExprContext ctxt, List<AggregateExpr> boundChildren) throws ExprException {
        try {
            // The four handles are fetched once, before either binding pass, so both passes and
            // the final CFunctionExpr use the same handle objects; the lookup scan below compares
            // against them with equals.
            TupleHandle recursionHandle = getHandle(ctxt, RECURSION_HANDLE_NAME);
            TupleHandle metadataHandle = getHandle(ctxt, METADATA_HANDLE_NAME);
            TupleHandle argsHandle = getHandle(ctxt, ARGUMENTS_HANDLE_NAME);
            TupleHandle envTh = getHandle(ctxt, ENVIRONMENT_HANDLE_NAME);

            Schema argSchema = schema.createSchema(ctxt);
            // Throws when both body and return type are missing, so the null-body branch below is
            // only reached with a declared return type, and typecheckBody and funcBody are then
            // null.
            CExpr typecheckBody = preliminaryBodyTypecheck(ctxt, recursionHandle, metadataHandle, argsHandle, argSchema);
            boolean isLiteralFunction = typecheckBody instanceof CFunctionBodyExpr;
            CFunctionBodyExpr funcBody = isLiteralFunction ? (CFunctionBodyExpr) typecheckBody : null;
            if (bodyUnbound == null) {
                CompleteDataType declaredType = CompleteDataType.forFunction(argSchema, retType.createCompleteDataType(ctxt));
                return CUtil.toCType(declaredType).createNullValue();
            }
            CompleteDataType type = computeType(ctxt, argSchema, typecheckBody);

            LinkedHashMap<String, CExpr> envExprs = new LinkedHashMap<String, CExpr>();
            List<Schema.Field> envFields = new ArrayList<Schema.Field>();

            boolean addedRecursion = false;
            // A new child context is used for the final bind; the scratch context from the
            // preliminary pass is dropped because it had no environment schema yet.
            ExprContext bodyContext = new ExprContext(ctxt);
            hideHandles(bodyContext);

            bodyContext.addFieldReferences(metadataHandle, CFunctionExpr.METADATA, METADATA_QUALIFIER);
            // Sorts each lookup: builtins and names defined locally in the function body are
            // skipped, a reference through the recursion handle registers the function's own
            // field, argument lookups and artificial constants are left out of the environment,
            // and every other lookup becomes a captured environment field keyed by its name.
            for (LookupExpr ref : typecheckBody.subExprsOfType(LookupExpr.class)) {
                if (ref.getType() instanceof CBuiltinType) { // might try to create handle for builtin
                    continue;
                }
                if (isLiteralFunction && funcBody.isLocallyDefined(ref.getNameString())) {
                    continue;
                }

                TupleHandle refTh = null;
                if (ref.getInnerFieldReference() != null) {
                    refTh = ref.getInnerFieldReference().getTupleHandle();
                }
                // A lookup with no inner field reference leaves refTh null, which equals neither
                // the recursion nor the arguments handle.
                if (recursionHandle.equals(refTh)) {
                    assert ref.getName().equals(name);

                    // Registered once however many recursive calls the body makes; the field takes
                    // the computed function type, which uses the declared return type because
                    // recursion is only bound when retType is set.
                    if (!addedRecursion) {
                        addedRecursion = true;
                        bodyContext.addFieldReferences(recursionHandle,
                                new Schema(null, new Schema.Field[] { new Schema.Field(Loc.unwrap(name), type) }),
                                RECURSION_QUALIFIER);
                    }
                }
                // arguments are bound through argsHandle, not the environment
                else if (argsHandle.equals(refTh)) {
                    continue;
                }
                // artificial constants are not captured in the environment
                else if (ctxt.isArtificalConstant(refTh)) {
                    continue;
                } else {
                    // A name read twice is captured once: a body reading x twice yields one
                    // envExprs entry and one env field x. Because envExprs is a LinkedHashMap, its
                    // entries and envFields stay in the same order.
                    if (envExprs.containsKey(ref.getNameString())) {
                        assert envExprs.get(ref.getNameString()).getType().equals(ref.getType());
                        continue;
                    }
                    envExprs.put(ref.getNameString(), ref);
                    envFields.add(new Schema.Field(ref.getNameString(), ref.getType().createCompleteDataType()));
                }
            }

            // The environment and arguments are registered only after the scan, because the
            // environment schema is built from it.
            bodyContext.addFieldReferences(envTh, new Schema(null, envFields), ENVIRONMENT_QUALIFIER);
            bodyContext.addFieldReferences(argsHandle, argSchema, ARGUMENTS_QUALIFIER);
            // The body is coerced to the return type of the function type, so with a declared
            // return type the bound body takes the declared type rather than the type it was
            // inferred with.
            return new CFunctionExpr(getLocation(), CUtil.toCType(type), Coercer.coerce((CExpr) bodyUnbound.bindSingle(bodyContext),
                    CUtil.toCType(type.getReturnType())), envTh, argsHandle, recursionHandle, metadataHandle, name, envExprs, isCacheable);
        } catch (ExprException e) {
            throw e; // rethrow declared exceptions
        } catch (TypecheckException ex) { // wrap undeclared
            throw new ExprException(getLocation(), ex);
        }
    }

    /**
     * With a declared return type, the body's type must be coercible to it and the function type
     * keeps the declared type; otherwise the body's type becomes the return type. If the body
     * cannot be coerced, the error points at the body and names both the body and the declared
     * type.
     */
    private CompleteDataType computeType(ExprContext ctxt, Schema argSchema, CExpr typecheckBody) throws TypecheckException,
            ExprException {
        assert (typecheckBody != null);
        CompleteDataType bodyRetType = typecheckBody.getType().createCompleteDataType();
        final CompleteDataType type;
        if (retType != null) {
            CompleteDataType declaredRetType = retType.createCompleteDataType(ctxt);
            if (!Coercer.canCoerce(CompleteDataType.rateCoercion(bodyRetType, declaredRetType))) {
                throw new ExprException(bodyUnbound.getLocation(), Msg.format(
                        "Function body {0} is not compatible with declared return type {1}",
                        bodyUnbound.getStringRep(), retType.stringRep()));
            } else {
                type = CompleteDataType.forFunction(argSchema, declaredRetType);
            }
        } else {
            type = CompleteDataType.forFunction(argSchema, bodyRetType);
        }
        return type;
    }

    /**
     * The recursion field needs the function's full type before the body is bound, so it is added
     * only when a return type is declared. A named literal without one instead gets a special
     * error for references to its own name.
     */
    private CExpr preliminaryBodyTypecheck(ExprContext ctxt, TupleHandle recursionHandle, TupleHandle metadataHandle,
            TupleHandle th, Schema argSchema) throws TypecheckException, ExprException {
        final CExpr typecheckBody;
        ExprContext typecheckBodyCtxt = new ExprContext(ctxt);
        hideHandles(typecheckBodyCtxt);
        typecheckBodyCtxt.addFieldReferences(metadataHandle, CFunctionExpr.METADATA, METADATA_QUALIFIER);
        typecheckBodyCtxt.addFieldReferences(th, argSchema, ARGUMENTS_QUALIFIER);
        if (retType != null) {
            CompleteDataType declaredType = CompleteDataType.forFunction(argSchema, retType.createCompleteDataType(ctxt));
            if (name != null) {
                typecheckBodyCtxt.addFieldReferences(recursionHandle,
                        new Schema(null, new Schema.Field[] { new Schema.Field(Loc.unwrap(name), declaredType) }),
                        RECURSION_QUALIFIER);
            }
            if (bodyUnbound != null) {
                typecheckBody = (CExpr) bodyUnbound.bindSingle(typecheckBodyCtxt);
            } else { // null function literal
                typecheckBody = null;
            }
        } else if (bodyUnbound != null) {
            if (name != null) {
                typecheckBodyCtxt.addSpecialError(Loc.unwrap(name), Msg.format(
                        "To recursively reference function {0}, the return type must be explicitly specified", name));
            }
            typecheckBody = (CExpr) bodyUnbound.bindSingle(typecheckBodyCtxt);
        } else { // retType and body == null
            throw new ExprException(getLocation(), "Null function must have a declared return type");
        }
        return typecheckBody;
    }

    @Override
    protected String getStringRepImpl(LocatedStringMap aliases) {
        StringBuilder buf = new StringBuilder();
        buf.append("function ");
        if (isCacheable)
            buf.append("@cacheable ");
        if (!Util.isEmpty(name))
            buf.append(name).append(" ");
        buf.append(schema.stringRep());
        if (retType != null) {
            buf.append(" -> ").append(retType.stringRep());
        }
        buf.append("{");
        if (bodyUnbound != null) {
            buf.append(bodyUnbound.getStringRep());
        }
        buf.append("}");
        return buf.toString();
    }

    @Override
    public SBExpr copyWithDifferentChildren(List<SBExpr> children) throws ExprException {
        // The children argument is ignored: a literal is built with no children, so the copy
        // reuses the same name, schema, return type and body.
        return new UnboundFunctionLiteral(getLocation(), name, schema, retType, bodyUnbound, isCacheable);
    }

    @Override
    public LocatedString getName() {
        return name;
    }

}
