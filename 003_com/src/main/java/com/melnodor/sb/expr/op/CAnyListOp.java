/*
 * Generates Java code for the list functions of an expression language. Each nested operator first
 * scores an argument list: Long.MAX_VALUE means the call does not fit, and smaller sums mean
 * cheaper coercions. Its instantiate then builds an expression node whose calculateImpl emits
 * statements through CG into a GenerationContext. Most nodes follow one path: evaluate the
 * children, send a null list (or a null position, bound or flag) to a null result, size the output
 * arrays through CListType, then copy or fill them. The public static helpers at the end check or
 * pad several list arguments, turn builtin function arguments into typed functions and emit a
 * shuffled copy for other operators.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.SemanticValidationException;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CG.Block;
import com.melnodor.sb.codegen.CG.Break;
import com.melnodor.sb.codegen.CG.Continue;
import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.FieldDecl;
import com.melnodor.sb.codegen.CG.For;
import com.melnodor.sb.codegen.CG.FormatExpr;
import com.melnodor.sb.codegen.CG.If;
import com.melnodor.sb.codegen.CG.Length;
import com.melnodor.sb.codegen.CG.NewArray;
import com.melnodor.sb.codegen.CG.Op;
import com.melnodor.sb.codegen.CG.Op.Equal;
import com.melnodor.sb.codegen.CG.Op.GTE;
import com.melnodor.sb.codegen.CG.Op.Not;
import com.melnodor.sb.codegen.CG.Op.NotEqual;
import com.melnodor.sb.codegen.CG.Op.UMinus;
import com.melnodor.sb.codegen.CG.Throw;
import com.melnodor.sb.codegen.CG.VarDecl;
import com.melnodor.sb.codegen.CG.While;
import com.melnodor.sb.expr.AbstractCValues;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.BoundElementReference;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CFunctionCallExpr;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.SorterGen;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CBuiltinType;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CNullType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.expr.util.BitOpsGen;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.expr.util.StrUtil;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

/**
 * A utility for grouping common functionality for a number of List
 * operations. 
 */
public abstract class CAnyListOp extends COp {

    /**
     * Folds the argument types into one common list type. Null-typed arguments and lists whose
     * element type is the null type are skipped, so a list of int with null yields the int list
     * type. Each further type is merged with the running type by SchemaUtil.superSetField under
     * the SUPERSET option, using fields built from the two types. If a pair is incompatible,
     * whether the call returns no field or throws, the whole result is null. If every argument is
     * skipped the result is also null, which concat scoring treats as a mismatch.
     */
    private static CListType getSuperType(TypedExpr... exprs) {
        CListType ret = null;
        for (TypedExpr exp : exprs) {
            CType typ = exp.getType();
            if (!(typ instanceof CNullType)) {
                assert typ.isList() : "expecting a list but got " + typ;
                if (((CListType) typ).getElementType() instanceof CNullType) {
                    continue;
                }
                // A merge is needed only from the second usable type on; the first is taken as it
                // stands.
                if (ret != null) {
                    try {
                        Schema.Field f = SchemaUtil.superSetField(typ.createField("dummy"), ret.createField("dummy"),
                                EnumSet.of(SchemaUtil.CoercionOptions.SUPERSET), null);
                        if (f != null) {
                            ret = (CListType) CUtil.toCType(f);
                        } else {
                            return null;
                        }
                    } catch (SemanticValidationException ex) {
                        return null;
                    }
                } else {
                    ret = (CListType) typ;
                }
            }
        }
        return ret;
    }

    /**
     * Adds a branch to a chain of bound checks that throws an EvalException when the generated
     * value is below zero. The message names the argument and the function, e.g. "In function
     * sublist: start cannot be less than 0". Because the branch joins ifStmt, code placed in that
     * If's else block runs only when no check fired.
     */
    private static void genCheckNegative(CG.If ifStmt, Expr expr, String argName, String functionName) {
        Block errBlock = ifStmt.addCondition(CG.Op.LT_0(expr));
        errBlock.add(new CG.Throw(EvalException.class,
                CG.literal(Msg.format("In function {1}: {0} cannot be less than 0", argName,functionName))));
    }

    /**
     * Adds a branch that throws when the value exceeds len. A value equal to len passes, so an
     * index may sit just past the last element. The message is formatted at run time: start 12 on
     * a list of 10 reads "In function sublist: start (12) cannot exceed the list length (10)".
     */
    private static void genCheckLength(CG.If ifStmt, Expr expr, Expr len, String argName, String functionName) {
        Block errBlock = ifStmt.addCondition(CG.Op.GT(expr, len));
        errBlock.add(new CG.Throw(EvalException.class,
                new FormatExpr("In function {3}: {2} ({0}) cannot exceed the list length ({1,number,#})",
                        expr, len, CG.literal(argName), CG.literal(functionName))));
    }

    /**
     * Rejects any call whose first argument is missing or is not a list, then hands the rest to
     * scoreRemainder. Long.MAX_VALUE is the "does not apply" score used throughout. Subclasses
     * accept extra arguments by overriding scoreRemainder.
     */
    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        if (args.length < 1 || !args[0].getType().isList()) {
            return Long.MAX_VALUE;
        }
        return scoreRemainder(args, canCoerceAll);
    }

    /**
     * Returns the coercion score of the arguments after the list.
     * The default implementation accepts only the list argument itself.
     */
    protected long scoreRemainder(TypedExpr[] args, boolean canCoerceAll) {
        // Only the bare list is accepted here, so subclasses that take more arguments must
        // override this method.
        if (args.length == 1) {
            return 0;
        } else {
            return Long.MAX_VALUE;
        }
    }

    public static class FirstElemFunc extends CAnyListOp {

        @Override
        protected String getFunctionName() {
            return "firstelement";
        }

        @Override
        public CExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            // The single argument is assured by the default scoreRemainder, which rejects any
            // other count.
            assert args.length == 1;
            return new BoundElementReference(loc, args[0], CValue.literal(0));
        }
    }

    public static class LastElemFunc extends CAnyListOp {

        @Override
        protected String getFunctionName() {
            return "lastelement";
        }

        @Override
        public CExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            // As with firstelement, the default scoreRemainder has already limited the call to one
            // argument.
            assert args.length == 1;
            return new BoundElementReference(loc, args[0], CValue.literal(-1));
        }
    }

    public static class ListLengthFunc extends CAnyListOp {

        @Override
        protected String getFunctionName() {
            return "length";
        }

        @Override
        public CExpr instantiate(final Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            return new CopBasedCExpr(loc, ctxt, CType.INT, args) {

                @Override
                protected CValue calculateImpl(GenerationContext block) {
                    final CValue list = getOnlyChild().calculate(block);
                    // The length is returned as a lazily built INT value rather than through a
                    // declared variable, so no statements are emitted for it.
                    return new AbstractCValues.CFunctionValue(this, loc, CType.INT) {
                        @Override
                        public CG.Expr componentRef(int i) {
                            // Component 1 is the list's null flag. Every other component is the
                            // length, with 0 substituted when the list is null so that no length
                            // is read from a null list.
                            if (i == 1) {
                                return list.nullExpr();
                            } else {
                                return CG.Op.TERNARY(list.nullExpr(), CG.literal(0), ((CListType) list.getType()).getLength(list));
                            }
                        }
                    };
                }

                @Override
                public boolean isPurelyFunctional() {
                    return true;
                }
            };
        }
    }

    public static class ContainsFunc extends ScanFunc {

        @Override
        protected void assignResult(GenerationContext foundBlock, CVarDecl res, VarDecl elementIndex) {
            // A match only needs to set true; the index found is not used.
            CType.BOOL.assign(foundBlock, res, CValue.literal(true));
        }

        @Override
        protected void assignDefault(GenerationContext genCtxt, CVarDecl res) {
            // Starting from false makes a scan that finds nothing yield false rather than null.
            CType.BOOL.assign(genCtxt, res, CValue.literal(false));
        }

        @Override
        protected CType getReturnType() {
            return CType.BOOL;
        }

        @Override
        protected void onNull(CVarDecl res, GenerationContext genCtxt) {
            // The base onNull leaves the default in place. Contains resets the result to null
            // here, because its default of false would otherwise be returned for a null list.
            res.setNull(genCtxt);
        }

        @Override
        protected long scoreRemainder(TypedExpr[] args, boolean canCoerceAll) {
            // no offset argument for contains
            if (args.length > 2) {
                return Long.MAX_VALUE;
            }
            return super.scoreRemainder(args, canCoerceAll);
        }

        @Override
        protected String getFunctionName() {
            return "contains";
        }
    }

    /**
     * Contains with the element given first and the list second.
     */
    public static class ContainsFlipFunc extends ContainsFunc {

        /**
         * Puts the list first so that scoring and generation in ScanFunc always see the list at
         * index 0. With fewer than two arguments they are copied unflipped. Requires a dest at
         * least as long as args.
         */
        @Override
        protected <T> T[] maybeFlip(T[] args, T[] dest) {
            System.arraycopy(args, 0, dest, 0, args.length);
            // A single argument has nothing to swap; ScanFunc scoring rejects that count later.
            if (args.length < 2) {
                return dest;
            }
            // Only the first two slots swap. A third argument, which contains never accepts, would
            // stay in place.
            dest[0] = args[1];
            dest[1] = args[0];
            return dest;
        }
    }

    public static class FirstIndexFunc extends ScanFunc {

        /**
         * Uses every ScanFunc default. The scan runs forward from 0 and yields the first matching
         * index, or null when nothing matches or the list is null.
         */
        @Override
        protected CType getReturnType() {
            return CType.INT;
        }

        @Override
        protected String getFunctionName() {
            return "indexof";
        }
    }

    /**
     * Scans the list from the end towards the start.
     */
    public static class LastIndexFunc extends ScanFunc {

        @Override
        protected Expr getStartVal(VarDecl listLen) {
            // Starts at the last position, e.g. 4 for a five-element list. An empty list starts at
            // -1, and the condition stops the loop at once. An explicit offset replaces this
            // start.
            return CG.Op.SUBSTRACT(listLen, CG.literal(1));
        }

        @Override
        protected Expr getCondition(VarDecl listLen, VarDecl elementIndex) {
            // Runs down to index 0 inclusive, in step with the decrement below.
            return CG.Op.GTE(elementIndex, CG.literal(0));
        }

        @Override
        protected Expr getIncr(VarDecl elementIndex) {
            return CG.Op.PREDECR(elementIndex);
        }

        @Override
        protected CType getReturnType() {
            return CType.INT;
        }

        @Override
        protected String getFunctionName() {
            return "lastindexof";
        }
    }

    /**
     * Base for functions that scan a list for an element. Subclasses control
     * the scan start, condition and increment, the default result and the
     * result assigned when a match is found.
     */
    public static abstract class ScanFunc extends CAnyListOp {

        
        /**
         * The node built by ScanFunc.instantiate. Its children are stored list first, needle
         * second and optional offset third, whatever order the caller wrote. The coerced list
         * type, compare type and result type are fixed at instantiation and reused on each
         * calculateImpl.
         */
        public final class ListScanFunction extends AbstractAggregateExprs.InstanceNamedCFunction {
            private final CListType coercedListType;
            private final Location loc;
            private final CType compareType;
            private final CType resType;
            private final ExprContext ctxt;

            public ListScanFunction(String origName,
                    Location origNameLoc, ExprContext ctxt, CType t,
                    AggregateExpr[] children, CListType coercedListType,
                    Location loc2, CType compareType, CType resType) {
                super(origName, origNameLoc, t, children);
                this.coercedListType = coercedListType;
                this.loc = loc2;
                this.compareType = compareType;
                this.resType = resType;
                this.ctxt = ctxt;
            }

            /**
             * The needle is the second stored child and the haystack the first, following the
             * list-first order.
             */
            public AggregateExpr getNeedle() {
                return getRightChild();
            }

            public AggregateExpr getHaystack() {
                return getLeftChild();
            }

            @Override
            public final AggregateExpr copyWithDifferentChildren(
                    List<AggregateExpr> children) throws ExprException {
                // Children arrive in stored list-first order. Flipping them here and letting
                // instantiate flip again restores ContainsFlipFunc's order: [list, elem] becomes
                // [elem, list] and then [list, elem]. For the other scans maybeFlip only copies.
                AggregateExpr[] childArray = maybeFlip(children.toArray(new AggregateExpr[children.size()]), new AggregateExpr[children.size()]);
                return ScanFunc.this.instantiate(getLocation(), ctxt, childArray);
            }

            @Override
            public boolean isPurelyFunctional() {
                return true;
            }

            @Override
            protected CValue calculateImpl(GenerationContext genCtxt) {
                // Both the list and the needle are coerced to the common compare type, so elements
                // and needle are compared at one type.
                CValue list = Coercer.coerce(getChild(0), coercedListType).calculate(genCtxt);
                CValue needle = Coercer.coerce(getChild(1), compareType).calculate(genCtxt);
                CValue offset;
                // A third child is the start offset; without it the subclass start value applies.
                if (getChildCount() == 3) {
                    offset = getChild(2).calculate(genCtxt);
                } else {
                    offset = null;
                }
                CVarDecl res = new CVarDecl(loc, resType);
                res.add(genCtxt);
                // The default is written before any branch, so the not-found result is whatever
                // assignDefault chose: null for the index scans and false for contains.
                assignDefault(genCtxt, res);
                // check if either list or offset is null
                Expr nullExpr = list.nullExpr();
                if (offset != null) {
                    nullExpr = CG.Op.OR(nullExpr, offset.nullExpr());
                }
                // A null list or a null offset goes to onNull. Only the else branch reads the
                // length or the elements.
                genCtxt = genCtxt.startIf(nullExpr);
                onNull(res, genCtxt);
                genCtxt = genCtxt.addElse();
                VarDecl listLen = coercedListType.createLengthInElementsDecl(list, genCtxt);
                VarDecl elementIndex = new VarDecl(CG.Type.INT);
                genCtxt.add(elementIndex);
                Expr startVal;
                if (offset != null) {
                    // An offset replaces the subclass start value after normalizeIndex. So
                    // lastindexof with an offset scans downward from that position, and indexof
                    // scans upward from it.
                    startVal = coercedListType.normalizeIndex(list, CType.INT.value(offset)); 
                } else {
                    startVal = getStartVal(listLen);
                }
                Expr condition = getCondition(listLen, elementIndex);
                Expr incr = getIncr(elementIndex);
                // eq0 becomes true on the first match and is part of the loop condition. The loop
                // therefore ends right after the first hit in scan order: searching [5,7,5] for 5
                // gives 0 with indexof and 2 with lastindexof.
                VarDecl eq0 = new VarDecl(CG.Type.BOOLEAN, CG.unique("exprEq0"), CG.BOOL_FALSE);
                genCtxt.add(eq0);
                For forLoop = new For(elementIndex.assign(startVal), CG.Op.AND(CG.Op.NOT(eq0), condition),
                        incr);             
                genCtxt.add(forLoop);
                GenerationContext forCtxt = genCtxt.push(forLoop);
                CValue elementValue = coercedListType.getElementValue(list, elementIndex);
                Expr compareToExpr = elementValue.compareToExpr(needle, forCtxt);
                // A compareToExpr result of 0 counts as a match.
                forCtxt = forCtxt.startIf(CG.Op.EQ_0(compareToExpr));
                assignResult(forCtxt, res, elementIndex);
                forCtxt.add(eq0.assign(CG.BOOL_TRUE));
                forCtxt = forCtxt.endIf();
                // Closes the null/non-null branch; res holds the result on both paths.
                genCtxt = genCtxt.endIf();
                return res;
            }

            public ScanFunc getOp() {
                return ScanFunc.this;
            }

        }

		protected void assignResult(GenerationContext foundBlock, CVarDecl res, VarDecl elementIndex) {
		    // On a match the result takes the current loop index as an INT value.
		    CType.INT.assignValue(foundBlock, res, elementIndex, CG.literal(false));
        }

        /**
         * Empty by default, because the default result of the index scans is already null.
         */
        protected void onNull(CVarDecl res, GenerationContext genCtxt) {
        }

        protected Expr getIncr(VarDecl elementIndex) {
            return CG.Op.PREINCR(elementIndex);
        }

        protected Expr getCondition(VarDecl listLen, VarDecl elementIndex) {
            return CG.Op.LT(elementIndex, listLen);
        }

        protected Expr getStartVal(VarDecl listLen) {
            return CG.literal(0);
        }

        protected void assignDefault(GenerationContext genCtxt, CVarDecl res) {
            res.setNull(genCtxt);
        }

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            // Scores a reordered copy so that the list check in CAnyListOp.score finds the list at
            // index 0 for every subclass; the caller's array keeps its order.
            return super.score(maybeFlip(args, new TypedExpr[args.length]), canCoerceAll);
        }
        
        /**
         * The base version copies without reordering; ContainsFlipFunc overrides it. dest must be
         * at least as long as args.
         */
        protected <T> T[] maybeFlip (T[] args, T[] dest) {
            System.arraycopy(args, 0, dest, 0, args.length);
            return dest;
        }
        
        @Override
        protected long scoreRemainder(TypedExpr[] args, boolean canCoerceAll) {
            // Accepts list, needle and an optional offset. The element type and the needle type
            // must share a loose supertype, and the offset must coerce to INT. A fitting call
            // always scores 0, whatever those coercions cost.
            if (args.length != 2 && args.length != 3) {
                return Long.MAX_VALUE;
            }
            CType elementType = ((CListType) args[0].getType()).getElementType();
            CType compareType = Coercer.findLooseSuperType(elementType, args[1].getType());
            if (compareType == null) {
                return Long.MAX_VALUE;
            }
            if (args.length == 3) {
                long offsetScore = Coercer.rateCoercion(args[2].getType(), CType.INT);
                if (offsetScore == Long.MAX_VALUE) {
                    return Long.MAX_VALUE;
                }
            }
            return 0;
        }

        @Override
        public CExpr instantiate(final Location loc, ExprContext ctxt, AggregateExpr[] argsMaybeFlip)
                throws ExprException {
            // Reorders once into list-first order. Every later step indexes the children as list,
            // needle, offset.
            AggregateExpr[] args = maybeFlip(argsMaybeFlip, new AggregateExpr[argsMaybeFlip.length]);
            CListType rawListType = (CListType) args[0].getType();
            CType rawElementType = rawListType.getElementType();
            // Recomputes the common type found during scoring. The list is then viewed as a list
            // of that type, so elements and needle are compared alike.
            CType compareType = Coercer.findLooseSuperType(rawElementType, args[1].getType());
            final CListType coercedListType = CListType.forType(compareType);
            final CType resType = getReturnType();
            return new ListScanFunction(getFunctionName(), loc, ctxt, resType, args,
                                         coercedListType, loc, compareType, resType);
        }

        protected abstract CType getReturnType();
    }

    public static class ConcatenateOp extends CAnyListOp {

        @Override
        protected String getFunctionName() {
            return "concat";
        }

        @Override
        protected long scoreRemainder(final TypedExpr[] args, boolean canCoerceAll) {
            // Concat needs at least two arguments, and all their list types must merge into one
            // common type.
            if (args.length < 2) {
                return Long.MAX_VALUE;
            }
            CType supertype = getSuperType(args);
            return supertype == null ? Long.MAX_VALUE : 0;
        }

        @Override
        public CExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            final CListType listType = getSuperType(args);
            return new CopBasedCExpr(loc, ctxt, listType, args) {

                @Override
                public boolean isPurelyFunctional() {
                    return true;
                }

                @Override
                protected CValue calculateImpl(GenerationContext genCtxt) {
                    List<CValue> kids = new ArrayList<CValue>();
                    // condition is nully if all children are nully
                    for (AggregateExpr child : getChildren()) {
                        kids.add(Coercer.coerce(child, listType).calculate(genCtxt));
                    }
                    // Starting from true and AND-ing every null flag gives a null result only when
                    // all inputs are null. With one non-null input, concat still yields a list.
                    Expr nullExpr = CG.BOOL_TRUE;
                    for (CValue k : kids) {
                        nullExpr = CG.Op.AND(nullExpr, k.nullExpr());
                    }
                    CVarDecl res = new CVarDecl(getLocation(), listType, genCtxt);
                    // setup null case
                    GenerationContext nonNullCtxt = ExprUtil.genHandleNullCase(genCtxt, nullExpr, res);
                    // The first pass sums the lengths and counts a null input as 0. For example,
                    // [1,2], null and [3] give 3.
                    VarDecl len = new VarDecl(CG.Type.INT, null, CG.literal(0));
                    nonNullCtxt.add(len);
                    for (CValue k : kids) {
                        nonNullCtxt.add(new Op.PlusAssign(len, CG.Op.TERNARY(k.nullExpr(), CG.literal(0), listType.getLength(k))));
                    }
                    listType.generateNewArrays(res, len, nonNullCtxt);
                    // len is reused as the write offset in the second pass, so it is reset to 0
                    // once the arrays are sized.
                    nonNullCtxt.add(len.assign(CG.literal(0)));
                    for (CValue k : kids) {
                        // Each non-null input is copied at the current offset, which then advances
                        // by that input's length. Null inputs are skipped.
                        If kidNull = new If().addTo(nonNullCtxt);
                        Block b = kidNull.addCondition(CG.Op.NOT(k.nullExpr()));
                        listType.generateArrayCopy(b, k, CG.literal(0), res, len, listType.getLength(k));
                        b.add(new Op.PlusAssign(len, listType.getLength(k)));
                    }
                    return res;
                }
            };
        }
    }

    public static class FilterListOp extends CAnyListOp {

        @Override
        protected String getFunctionName() {
            return "filterlist";
        }

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            // Takes exactly a list and a function. The score measures how well the second argument
            // can be called as a one-parameter function from the element type to BOOL.
            if (args.length != 2) {
                return Long.MAX_VALUE;
            }
            if (!args[0].getType().isList()) {
                return Long.MAX_VALUE;
            }
            return CFunctionType.scoreTypeForFunctionCall(args[1].getType(), createFilterFunctionType((CListType) args[0].getType()));
        }

        /**
         * Builds the (element) to BOOL signature, with one parameter named f of the list's element
         * type.
         */
        private static CFunctionType createFilterFunctionType(CListType listType) {
            CompleteDataType elementType = listType.getElementType().createCompleteDataType();
            return new CFunctionType(new Schema(null, new Schema.Field("f", elementType)), CType.BOOL);
        }

        @Override
        public CExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            final CListType listType = (CListType) args[0].getType();
            AggregateExpr fnArg = args[1];
            // A builtin passed as the filter is first coerced to that signature, on a copy of the
            // argument array.
            if (fnArg.getType() instanceof CBuiltinType) {
                args = convertBuiltinArgsToFunctions(args, 1, createFilterFunctionType(listType));
            }
            return new CopBasedCExpr(loc, ctxt, listType, args) {

                @Override
                public boolean isPurelyFunctional() {
                    return true;
                }

                @Override
                protected CValue calculateImpl(GenerationContext genCtxt) {
                    CValue listValue = getChild(0).calculate(genCtxt);
                    // The result starts as the null list and stays that way when the list is null.
                    // All code below runs inside the non-null branch.
                    CVarDecl res = new CVarDecl(listType, CG.unique("retVal"), genCtxt, listType.createNullValue());
                    genCtxt = genCtxt.startIf(CG.Op.NOT(listValue.nullExpr()));
                    CVarDecl function = new CVarDecl(getChild(1).getType(), CG.unique("filterfunc"), genCtxt,
                            getChild(1).calculate(genCtxt));
                    Expr lvLength = listType.getLength(listValue);
                    // indexArray is a field of the enclosing class, not a local, so it persists
                    // between evaluations. It is reallocated only when it is null or shorter than
                    // the current list: grown to 8 slots for an 8-element list, then kept for a
                    // later 3-element one.
                    FieldDecl indexArray = new FieldDecl(CG.Type.INT.array(), null, 1);
                    genCtxt.getEnclosingClass().add(indexArray);
                    
                    genCtxt = genCtxt.startIf(new Op.Or(indexArray.isNull(), new Op.LT(new Length(indexArray), lvLength)));
                    genCtxt.add(indexArray.assign(new NewArray(CG.Type.INT, lvLength)));
                    genCtxt = genCtxt.endIf();
                    
                    // The first pass calls the filter on each element and records the positions
                    // where it returns true. Filtering [3,8,1] with x > 2 stores 0 and 1 and
                    // leaves newLength at 2.
                    VarDecl newLength = new VarDecl(CG.Type.INT, null, CG.literal(0)).addTo(genCtxt);
                    VarDecl elementIndex = new VarDecl(CG.Type.INT).addTo(genCtxt);
                    GenerationContext listLoop = genCtxt.push(CListType.createElementLoop(elementIndex, lvLength, genCtxt));
                    
                    CValue elementValue = listType.getElementValue(listValue, elementIndex);
                    CValue[] args = { elementValue };
                    CValue result = new CFunctionCallExpr(Location.NOWHERE, function, args).calculate(listLoop);
                    // The function result is turned into a boolean through its external expression
                    // before the test.
                    VarDecl resultCG = new VarDecl(CG.Type.BOOLEAN, CG.unique("fnRet"), result.toExternalExpression(listLoop)).addTo(listLoop);
                    listLoop = listLoop.startIf(resultCG);
                    listLoop.add(indexArray.arrayElement(newLength).assign(elementIndex));
                    listLoop.add(new Op.PreIncr(newLength));
                    listLoop.endIf();

                    // The second pass sizes the result to the count and copies the recorded
                    // positions in order, so the kept elements keep their original order.
                    listType.generateNewArrays(res, newLength, genCtxt);
                    GenerationContext populateLoop = genCtxt.startForCounter(CG.literal(0), newLength);
                    Expr indexToCopy = indexArray.arrayElement(populateLoop.getForCounter());
                    CValue valueToCopy = listType.getElementValue(listValue, indexToCopy);
                    listType.getElementLValue(res, populateLoop.getForCounter()).assignFrom(populateLoop, valueToCopy);
                    return res;
                }
            };
        }
    }

    public static class MergeOp extends CAnyListOp {

        @Override
        protected String getFunctionName() {
            return "mergelist";
        }

        @Override
        protected long scoreRemainder(TypedExpr[] args, boolean canCoerceAll) {
            // Accepts a list of lists, optionally followed by an ascending flag, a comparison
            // function, or both in that order. The function must be callable as (element, element)
            // to LONG over the inner element type. The list of lists alone, or with just the flag,
            // scores 0.
            if (args.length < 1 || args.length > 3) {
                return Long.MAX_VALUE;
            }
            CompleteDataType elementType = null;
            // Anything other than a list whose elements are lists is rejected.
            if (args[0].getType().isList() && ((CListType) args[0].getType()).getElementType().isList()) {
                CType innerListType = ((CListType) args[0].getType()).getElementType();
                elementType = ((CListType) innerListType).getElementType().createCompleteDataType();
                switch (args.length) {
                    case 1:
                        return 0;
                    case 2:
                        // With two arguments, a second argument that is not BOOL must be the
                        // comparison function.
                        if (args[1].getType() != CType.BOOL) {
                            return scoreCompareFunctionType(args[1].getType(), elementType);
                        } else {
                            return 0;
                        }
                    case 3:
                        // With three arguments, the BOOL flag must come before the function.
                        if (args[1].getType() != CType.BOOL) {
                            return Long.MAX_VALUE;
                        } else {
                            return scoreCompareFunctionType(args[2].getType(), elementType);
                        }
                    default:
                        return Long.MAX_VALUE;
                }

            } else {
                return Long.MAX_VALUE;
            }
        }

        private static long scoreCompareFunctionType(CType fnType, CompleteDataType elementType) {
            return CFunctionType.scoreTypeForFunctionCall(fnType, createCompareFunctionType(elementType));
        }

        /**
         * The comparison signature has two parameters, f1 and f2, of the element type and returns
         * LONG. SortOp uses it as well.
         */
        private static CFunctionType createCompareFunctionType(CompleteDataType elementType) {
            return new CFunctionType(new Schema(null, new Schema.Field("f1", elementType), new Schema.Field("f2", elementType)),
                    CType.LONG);
        }

        @Override
        public CExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            final CListType outerListType = (CListType) args[0].getType();
            // The result has the inner list type, e.g. merging a list of int lists yields an int
            // list.
            final CListType listType = (CListType) outerListType.getElementType();
            // The function sits at index 1 or 2 depending on the count. If it is a builtin, it is
            // coerced to the comparison signature.
            int builtinIndex = -1;
            if (args.length == 2 && args[1].getType() instanceof CBuiltinType) {
                builtinIndex = 1;
            }
            if (args.length == 3 && args[2].getType() instanceof CBuiltinType) {
                builtinIndex = 2;
            }
            if (builtinIndex != -1) {
                args = convertBuiltinArgsToFunctions(args, builtinIndex, createCompareFunctionType(listType.getElementType()
                        .createCompleteDataType()));
            }
            return new CopBasedCExpr(loc, ctxt, listType, args) {

                @Override
                public boolean isPurelyFunctional() {
                    return true;
                }

                @Override
                protected CValue calculateImpl(GenerationContext genCtxt) {
                    // first we must create our result
                    CVarDecl res = new CVarDecl(getLocation(), listType, CG.unique("retVal"), genCtxt, listType.createNullValue());
                    CValue listOfLists = getChild(0).calculate(genCtxt);
                    // a null list of lists leaves the result null
                    genCtxt = genCtxt.startIf(CG.Op.NOT(listOfLists.nullExpr()));
                    CListType innerList = (CListType) ((CListType) listOfLists.getType()).getElementType();
                    CType elementType = innerList.getElementType();
                    VarDecl ascending = null;
                    CExpr func = null;
                    // A BOOL second child is the flag. It defaults to true, and a null flag leaves
                    // it true. Otherwise the second child is the function.
                    if (getChildCount() >= 2) {
                        if (getChild(1).getType() == CType.BOOL) {
                            ascending = new VarDecl(CG.Type.BOOLEAN, CG.unique("asc"), CG.BOOL_TRUE).addTo(genCtxt);
                            CValue boolVal = getChild(1).calculate(genCtxt);
                            genCtxt = genCtxt.startIf(CG.Op.NOT(boolVal.nullExpr()));
                            genCtxt.add(ascending.assign(boolVal.asPrimitiveBool()));
                            genCtxt = genCtxt.endIf();
                            if (getChildCount() == 3) {
                                func = (CExpr) getChild(2);
                            }
                        } else {
                            func = (CExpr) getChild(1);
                        }
                    }
                    CVarDecl funcVar = null;
                    if (func != null) {
                        // The function value is bound to a variable once, before the loops, rather
                        // than evaluated per comparison.
                        funcVar = new CVarDecl(func.getType(), CG.unique("cmpFunc"), genCtxt, func.calculate(genCtxt));
                    }

                    // loop through the input lists setting the length of the output
                    VarDecl numberOfLists = outerListType.createLengthInElementsDecl(listOfLists, genCtxt);
                    VarDecl index = new VarDecl(CG.Type.INT).addTo(genCtxt);
                    VarDecl len = new VarDecl(CG.Type.INT, null, CG.literal(0)).addTo(genCtxt);
                    GenerationContext loopCtxt = genCtxt.push(CListType.createElementLoop(index, numberOfLists, genCtxt));
                    CValue oneList = outerListType.getElementValue(listOfLists, index);
                    // Null sub-lists add nothing to the total length.
                    loopCtxt = loopCtxt.startIf(oneList.nullExpr());
                    loopCtxt.add(new Continue());
                    loopCtxt = loopCtxt.endIf();
                    loopCtxt.add(new Op.PlusAssign(len, listType.getLength(oneList)));
                    // we have len now, so we make our output arrays
                    listType.generateNewArrays(res, len, genCtxt);

                    // here the implementation gets hairy
                    // there will be one array of counters, one int for each array in listOfLists
                    VarDecl counters = new VarDecl(CG.Type.INT.array(), null, new NewArray(CG.Type.INT, numberOfLists)).addTo(genCtxt);
                    // we then loop over the dest list pick the 'best' element from a set of source list
                    // bestElementSource is which source list currently has the best element
                    VarDecl resIndex = new VarDecl(CG.Type.INT, null, CG.literal(0)).addTo(genCtxt);
                    // Each turn of this loop fills one output slot. bestElementSource starts at
                    // -1, meaning no candidate has been seen yet in this turn.
                    loopCtxt = genCtxt.push(CListType.createElementLoop(resIndex, len, genCtxt));
                    VarDecl bestElementSource = new VarDecl(CG.Type.INT, null, CG.literal(-1)).addTo(loopCtxt);
                    // we need this to pass to the function call
                    CValue currentBest = listType.getElementValue(
                            outerListType.getElementValue(
                                    listOfLists, bestElementSource
                                    ),
                                    counters.arrayElement(bestElementSource)
                                    );
                                    
                    // in here we iterate over sub-lists, we store each list (not listOfList) for later use
                    // and we set the bestElementSource if the current element is greater than currently best
                    // 1. check if we have use for the list (if none of its elements are left or it's null, we skip)
                    // 1.5 check if we've reached the first element set yet (in which case we just set it and move on)
                    //     also compareValue is not yet needed
                    // 2. call the comparison function
                    //    if the same type and no function just compare values directly (slightly faster)
                    // 3. if compareValue is less than currentBest, set the bestElementSource
                    VarDecl innerIndex = new VarDecl(CG.Type.INT, null, CG.literal(0));
                    loopCtxt.add(innerIndex);
                    CValue listToConsider = outerListType.getElementValue(listOfLists, innerIndex);
                    For innerLoop = new For(innerIndex.assign(CG.literal(0)),
                            new Op.LT(innerIndex, listType.getLength(listOfLists)),
                            new Op.PreIncr(innerIndex)
                            );
                    loopCtxt.add(innerLoop);
                    GenerationContext innerLoopCtxt = loopCtxt.push(innerLoop);
                    // counters[i] is the next unread position in sub-list i.
                    Op.ArrayRef positionToConsider = counters.arrayElement(innerIndex);
                    // value under consideration
                    CValue underConsideration = listType.getElementValue(listToConsider, positionToConsider);
                    // Sub-lists that are null or already used up are skipped.
                    GenerationContext ifOut = innerLoopCtxt.startIf(Op.OR(listToConsider.nullExpr(), new GTE(positionToConsider, listType.getLength(listToConsider))));
                    ifOut.add(new Continue());
                    ifOut.endIf();
                    // The first usable sub-list becomes the candidate without a comparison.
                    GenerationContext ifNoneYet = innerLoopCtxt.startIf(new Equal(bestElementSource, CG.literal(-1)));
                    ifNoneYet.add(bestElementSource.assign(innerIndex));
                    ifNoneYet.add(new Continue());
                    ifNoneYet.endIf();
                    VarDecl compareResult = new VarDecl(CG.Type.LONG, null, callCompare(currentBest, underConsideration, funcVar, elementType, innerLoopCtxt)).addTo(innerLoopCtxt);
                    
                    //3.
                    if (ascending != null) {
                        // For a descending merge the comparison is negated, so the same
                        // greater-than-zero test picks the largest head.
                        innerLoopCtxt.startIf(new Not(ascending)).add(compareResult.assign(new UMinus(compareResult)));
                    }
                    // A positive result means the current best is greater than this head, so this
                    // sub-list takes over. Equal heads keep the earlier sub-list.
                    GenerationContext ifLess = innerLoopCtxt.startIf(Op.GT(compareResult, CG.literal(0)));
                    ifLess.add(bestElementSource.assign(innerIndex));
                    ifLess.endIf();
                    // Once all sub-lists are seen, the chosen head is written and that sub-list's
                    // counter advances. Each step takes the smallest remaining head, so sorted
                    // inputs give a sorted output: [[1,4],[2,3]] ascending yields 1, 2, 3, 4.
                    listType.getElementLValue(res, resIndex).assignFrom(loopCtxt, currentBest);
                    loopCtxt.add(new Op.PreIncr(new Op.ArrayRef(counters, bestElementSource)));
                    genCtxt = genCtxt.endIf();
                    return res;
                }

                // Without a function, the values are compared directly through compareToExpr.
                // Otherwise the function is called with (best, candidate), and its external
                // expression serves as the long result.
                private Expr callCompare(CValue left, CValue right, CExpr function, CType elementType, GenerationContext genCtxt) {
                    // no function -> standard comparison
                    if (function == null) {
                        return left.compareToExpr(right, genCtxt);
                    }
                    CValue[] args = { left, right };
                    return new CFunctionCallExpr(Location.NOWHERE, function, args).calculate(genCtxt).toExternalExpression(genCtxt);
                }

            };
        }
    }

    public static class SubListOp extends CAnyListOp {

        @Override
        protected String getFunctionName() {
            return "sublist";
        }

        @Override
        protected long scoreRemainder(TypedExpr[] args, boolean canCoerceAll) {
            // list, int [,int [,int] ].  Count ints.
            long score = 0;
            long rating = 0;
            switch (args.length) {
                case (2):
                    break;
                // Case 4 falls through into case 3, so both the increment and the end are rated;
                // case 2 rates nothing here. The start is rated after the switch for every
                // accepted count. The score is the sum: sublist(l, 1, 3) adds the ratings of
                // arguments 2 and 1.
                case (4):
                    rating = Coercer.rateCoercion(args[3].getType(), CType.INT);
                    if (rating == Long.MAX_VALUE) {
                        return Long.MAX_VALUE;
                    }
                    score += rating;
                case (3):
                    rating = Coercer.rateCoercion(args[2].getType(), CType.INT);
                    if (rating == Long.MAX_VALUE) {
                        return Long.MAX_VALUE;
                    }
                    score += rating;
                    break;
                default:
                    return Long.MAX_VALUE;
            }
            rating = Coercer.rateCoercion(args[1].getType(), CType.INT);
            if (rating == Long.MAX_VALUE) {
                return Long.MAX_VALUE;
            }
            score += rating;
            return score;
        }

        @Override
        public CExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {

            final CListType listType = (CListType) args[0].getType();
            return new CopBasedCExpr(loc, ctxt, listType, args) {

                private CValue maybeGetIntChild(int i, GenerationContext genCtxt) {
                    // A missing optional argument gives null, which later code reads as "not
                    // given".
                    if (getChildCount() <= i) {
                        return null;
                    }
                    return Coercer.coerce(getChild(i), CType.INT).calculate(genCtxt);
                }

                @Override
                public boolean isPurelyFunctional() {
                    return true;
                }

                @Override
                protected CValue calculateImpl(GenerationContext genCtxt) {
                    CValue list = getChild(0).calculate(genCtxt);
                    CValue start = maybeGetIntChild(1, genCtxt);
                    CValue end = maybeGetIntChild(2, genCtxt);
                    CValue incr = maybeGetIntChild(3, genCtxt);

                    // start is present on every accepted call, because scoring needs at least two
                    // arguments. A null in the list, start, end or increment makes the result
                    // null.
                    Expr nullExpr = CG.Op.OR(list.nullExpr(), start.nullExpr());
                    if (end != null) {
                        nullExpr = CG.Op.OR(nullExpr, end.nullExpr());
                    }
                    if (incr != null) {
                        nullExpr = CG.Op.OR(nullExpr, incr.nullExpr());
                    }
                    CVarDecl res = new CVarDecl(getLocation(), listType, genCtxt);
                    GenerationContext nonNullCtxt = ExprUtil.genHandleNullCase(genCtxt, nullExpr, res);
                    VarDecl len = new VarDecl(CG.Type.INT, null, listType.getLength(list));
                    nonNullCtxt.add(len);

                    // The checks form one If chain, and each failing condition throws. The copy
                    // goes into the else block, so it runs only when start and end lie in
                    // 0..length, end is not before start, and the increment is not negative.
                    If boundChecks = new If().addTo(nonNullCtxt);
                    Expr startExpr = CType.INT.value(start);
                    genCheckNegative(boundChecks, startExpr, "start", "sublist");
                    genCheckLength(boundChecks, startExpr, len, "start", "sublist");

                    Expr endExpr;
                    if (end != null) {
                        endExpr = CType.INT.value(end);
                        genCheckNegative(boundChecks, endExpr, "end", "sublist");
                        genCheckLength(boundChecks, endExpr, len, "end", "sublist");
                        Block endBeforeStart = boundChecks.addCondition(CG.Op.LT(endExpr, startExpr));
                        endBeforeStart.add(new CG.Throw(EvalException.class,
                                CG.literal("In function sublist: end cannot be less than start")));
                    } else {
                        // Without an end, the slice runs to the end of the list.
                        endExpr = len;
                    }

                    Expr incrExpr = null;
                    if (incr != null) {
                        incrExpr = CType.INT.value(incr);
                        genCheckNegative(boundChecks, incrExpr, "increment", "sublist");
                    }
                    GenerationContext checkedCtxt = nonNullCtxt.push(boundChecks.elseBlock);
                    // len now holds the span end minus start: a list of 10 with start 2 and end 8
                    // gives 6, copied from index 2.
                    checkedCtxt.add(len.assign(CG.Op.SUBSTRACT(endExpr, startExpr)));
                    Expr resSize = len;
                    if (incrExpr != null) {
                        // With an increment, the result size is the number of steps within the
                        // span, as computed by BitOpsGen.countStepsInSize. Otherwise the step is 1
                        // and the size equals the span.
                        resSize = BitOpsGen.countStepsInSize(incrExpr, len);
                    } else {
                        incrExpr = CG.literal(1);
                    }
                    listType.generateNewArrays(res, resSize, checkedCtxt);
                    listType.generateArrayCopy(checkedCtxt, list, startExpr, res, CG.literal(0), len, incrExpr);
                    return res;
                }
            };
        }
    }

    public static class AppendOp extends CAnyListOp {

        @Override
        protected String getFunctionName() {
            return "append";
        }

        @Override
        protected long scoreRemainder(TypedExpr[] args, boolean canCoerceAll) {
            // Any call whose values all merge into a common list type fits, and it scores 0.
            CListType t = findReturnType(args);
            if (t == null) {
                return Long.MAX_VALUE;
            }
            return 0;
        }

        /**
         * Starts from the list argument's type and widens it for each appended value. The value's
         * type is wrapped as a list type and merged with the running type through getSuperType.
         * Null-typed values are skipped, and a value with no common type makes the call unusable.
         */
        private final CListType findReturnType(TypedExpr[] args) {
            CListType t = (CListType) args[0].getType();
            for (int i = 1; i < args.length; i++) {
                if (args[i].getType() instanceof CNullType) {
                    continue;
                } else {
                    CListType argListType = CListType.forType(args[i].getType());
                    CType tt = getSuperType(argListType.createNullValue(), t.createNullValue());
                    if (tt == null) {
                        return null;
                    }
                    t = (CListType) tt;
                }
            }
            return t;
        }

        @Override
        public CExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            final CListType listType = findReturnType(args);
            final CType elementType = listType.getElementType();
            return new CopBasedCExpr(loc, ctxt, listType, args) {

                @Override
                public boolean isPurelyFunctional() {
                    return true;
                }

                @Override
                protected CValue calculateImpl(GenerationContext genCtxt) {
                    CVarDecl res = new CVarDecl(getLocation(), listType, genCtxt);
                    CValue listValue = Coercer.coerce(getChild(0), listType).calculate(genCtxt);
                    // Only a null list makes the result null.
                    GenerationContext nonNullCtxt = ExprUtil.genHandleNullCase(genCtxt, listValue.nullExpr(), res);
                    List<CValue> toAppend = new ArrayList<CValue>();
                    // Appended values are computed inside the non-null branch, so they are not
                    // evaluated when the list is null.
                    for (int i = 1; i < getChildCount(); i++) {
                        toAppend.add(Coercer.coerce(getChild(i), elementType).calculate(nonNullCtxt));
                    }
                    // The new length is the old length plus the number of values: 3 elements and 2
                    // values give 5. len is then reset to 3, serving as the copy length and as the
                    // base index for the new slots.
                    VarDecl len = new VarDecl(CG.Type.INT, null, CG.Op.ADD(listType.getLength(listValue), CG.literal(toAppend.size())));
                    nonNullCtxt.add(len);
                    listType.generateNewArrays(res, len, nonNullCtxt);
                    nonNullCtxt.add(len.assign(listType.getLength(listValue)));
                    listType.generateArrayCopy(nonNullCtxt, listValue, CG.literal(0), res, CG.literal(0), len);
                    for (int i = 0; i < toAppend.size(); i++) {
                        // Value i goes to slot len + i, after the copied elements.
                        CLValue elementValue = listType.getElementLValue(res, CG.Op.ADD(len, CG.literal(i)));
                        elementValue.assignFrom(nonNullCtxt, toAppend.get(i));
                    }
                    return res;
                }
            };
        }

    }

    /**
     * A shared frame for single-element edits. Each constant states whether it takes a position
     * and an element, and how the result array is built. Null handling and the bound check are
     * done once in instantiate.
     */
    public abstract static class ModifyListOp extends CAnyListOp {

        public static final ModifyListOp INSERT = new ModifyListOp() {

            @Override
            protected String getFunctionName() {
                return "insertelement";
            }

            @Override
            protected boolean hasElementArg() {
                return true;
            }

            @Override
            protected boolean hasPositionArg() {
                return true;
            }

            @Override
            protected boolean allowPositionArgToEqualLength() {
                // Insert accepts a position equal to the length, which appends at the end.
                return true;
            }

            @Override
            protected void genFinalResult(GenerationContext genCtxt, CListType listType, CVarDecl res,
                    Expr pos, Expr len, CValue argList, CValue argElement) {
                // Builds a list one longer: the elements before pos, the new element at pos, then
                // the rest shifted up by one. With length 3 and pos 1, it copies 1 element, sets
                // index 1, then copies 2 elements to index 2.
                listType.generateNewArrays(res, CG.Op.ADD(len, CG.literal(1)), genCtxt);
                listType.generateArrayCopy(genCtxt, argList, CG.literal(0), res, CG.literal(0), pos);
                CLValue elemRef = listType.getElementLValue(res, pos);
                elemRef.assignFrom(genCtxt, argElement);
                listType.generateArrayCopy(genCtxt, argList, pos, res, CG.Op.ADD(pos, CG.literal(1)),  CG.Op.SUBSTRACT(len, pos));
            }
        };

        public static final ModifyListOp REMOVE = new ModifyListOp() {

            @Override
            protected String getFunctionName() {
                return "removeelement";
            }

            @Override
            protected boolean hasElementArg() {
                return false;
            }

            @Override
            protected boolean hasPositionArg() {
                return true;
            }

            @Override
            protected boolean allowPositionArgToEqualLength() {
                return false;
            }

            @Override
            protected void genFinalResult(GenerationContext genCtxt, CListType listType, CVarDecl res,
                    Expr pos, Expr len, CValue argList, CValue argElement) {
                // Builds a list one shorter. It copies the part before pos, then moves the len -
                // pos - 1 elements after pos down by one. With length 4 and pos 1, it copies 1,
                // then copies 2 from index 2 to index 1.
                listType.generateNewArrays(res, CG.Op.SUBSTRACT(len, CG.literal(1)), genCtxt);
                listType.generateArrayCopy(genCtxt, argList, CG.literal(0), res, CG.literal(0), pos);
                listType.generateArrayCopy(genCtxt, argList, CG.Op.ADD(pos, CG.literal(1)), res, pos, CG.Op.SUBSTRACT(CG.Op.SUBSTRACT(len, pos), CG.literal(1)));
            }
        };

        public static final ModifyListOp SET = new ModifyListOp() {

            @Override
            protected String getFunctionName() {
                return "replaceelement";
            }

            @Override
            protected boolean hasElementArg() {
                return true;
            }

            @Override
            protected boolean hasPositionArg() {
                return true;
            }

            @Override
            protected boolean allowPositionArgToEqualLength() {
                return false;
            }

            @Override
            protected void genFinalResult(GenerationContext genCtxt, CListType listType, CVarDecl res,
                    Expr pos, Expr len, CValue argList, CValue argElement) {
                // Keeps the length and copies everything except slot pos, which gets the new
                // element. With length 4 and pos 2, it copies 2, sets index 2, then copies 1 from
                // index 3.
                listType.generateNewArrays(res, len, genCtxt);
                listType.generateArrayCopy(genCtxt, argList, CG.literal(0), res, CG.literal(0), pos);
                listType.getElementLValue(res, pos).assignFrom(genCtxt, argElement);
                listType.generateArrayCopy(genCtxt, argList, CG.Op.ADD(pos, CG.literal(1)), res,
                        CG.Op.ADD(pos, CG.literal(1)),  CG.Op.SUBSTRACT(CG.Op.SUBSTRACT(len, pos), CG.literal(1)));
            }
        };

        public static final ModifyListOp PREPEND = new ModifyListOp() {
            @Override
            protected String getFunctionName() {
                return "prepend";
            }

            @Override
            protected boolean hasElementArg() {
                return true;
            }

            @Override
            protected boolean hasPositionArg() {
                return false;
            }

            @Override
            protected boolean allowPositionArgToEqualLength() {
                return false;
            }

            @Override
            protected void genFinalResult(GenerationContext genCtxt, CListType listType, CVarDecl res, Expr pos, Expr len, CValue argList, CValue argElement) {
                // Prepend has no position: the element goes to index 0 and the whole list follows
                // from index 1.
                listType.generateNewArrays(res, CG.Op.ADD(len, CG.literal(1)), genCtxt);
                listType.getElementLValue(res, CG.literal(0)).assignFrom(genCtxt, argElement);
                listType.generateArrayCopy(genCtxt, argList, CG.literal(0), res, CG.literal(1), len);
            }
        };

        protected abstract boolean allowPositionArgToEqualLength();

        protected abstract boolean hasElementArg();

        protected abstract boolean hasPositionArg();

        /**
         * Does not need to deal with nulls of input list or position.
         */
        protected abstract void genFinalResult(GenerationContext genCtxt, CListType listType, CVarDecl res, Expr pos,
                Expr len, CValue argList, CValue argElement);

        @Override
        protected long scoreRemainder(TypedExpr[] args, boolean canCoerceAll) {
            // The expected count is the list plus whichever of position and element the operator
            // takes, so insert needs 3 and remove 2.
            int argCount = 1 + (hasElementArg() ? 1 : 0) + (hasPositionArg() ? 1 : 0);
            if (args.length != argCount) {
                return Long.MAX_VALUE;
            }
            // Arguments are read in the order list, position, element. The element is rated
            // against the list's element type and the position against INT.
            int argOffset = 0;
            CListType listType = (CListType) args[argOffset].getType();
            ++argOffset;
            long totalScore = 0;
            if (hasPositionArg()) {
                long partScore = Coercer.rateCoercion(args[argOffset].getType(), CType.INT);
                if (partScore == Long.MAX_VALUE) {
                    return Long.MAX_VALUE;
                }
                totalScore += partScore;
                ++argOffset;
            }
            if (hasElementArg()) {
                long partScore = Coercer.rateCoercion(args[argOffset].getType(), listType.getElementType());
                if (partScore == Long.MAX_VALUE) {
                    return Long.MAX_VALUE;
                }
                totalScore += partScore;
                ++argOffset;
            }
            return totalScore;
        }

        @Override
        public CExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            final CListType listType = (CListType) args[0].getType();
            final CType elementType = listType.getElementType();
            return new CopBasedCExpr(loc, ctxt, listType, args) {

                @Override
                public boolean isPurelyFunctional() {
                    return true;
                }

                @Override
                protected CValue calculateImpl(GenerationContext genCtxt) {
                    int argOffset = 0;
                    CValue list = getChild(argOffset).calculate(genCtxt);
                    ++argOffset;
                    CValue pos = null;
                    CValue val = null;
                    if (hasPositionArg()) {
                        pos = Coercer.coerce(getChild(argOffset), CType.INT).calculate(genCtxt);
                        ++argOffset;
                    }
                    if (hasElementArg()) {
                        val = Coercer.coerce(getChild(argOffset), elementType).calculate(genCtxt);
                        ++argOffset;
                    }
                    // Only a null list or a null position gives a null result; the element value
                    // is passed on as computed.
                    Expr nullExpr = list.nullExpr();
                    if (pos != null) {
                        nullExpr = CG.Op.OR(nullExpr, pos.nullExpr());
                    }

                    CVarDecl res = new CVarDecl(getLocation(), listType, genCtxt);
                    GenerationContext nonNullCtxt = ExprUtil.genHandleNullCase(genCtxt, nullExpr, res);
                    VarDecl len = new VarDecl(CG.Type.INT, null, listType.getLength(list));
                    nonNullCtxt.add(len);
                    VarDecl posVar = null;
                    GenerationContext resCtxt;
                    if (pos != null) {
                        // The position is normalized before the bound check. checkBounds receives
                        // both the normalized and the raw value, and the operator decides whether
                        // a position equal to the length is allowed.
                        posVar = new VarDecl(CG.Type.INT, null,
                                listType.normalizeIndex(list, CType.INT.value(pos)));
                        nonNullCtxt.add(posVar);
                        If boundChecks = new If().addTo(nonNullCtxt);
                        listType.checkBounds(boundChecks, list, posVar, CType.INT.value(pos), allowPositionArgToEqualLength());
                        resCtxt = nonNullCtxt.push(boundChecks.elseBlock);
                    } else {
                        resCtxt = nonNullCtxt;
                    }
                    // posVar is null for operators without a position argument, such as prepend.
                    genFinalResult(resCtxt, listType, res, posVar, len, list, val);
                    return res;
                }
            };
        }
    }

    /**
     * The base for one-list operators. instantiate handles a null list, and each constant only
     * fills the result inside genNonNullCase.
     */
    public abstract static class UnaryListOp extends CAnyListOp {

        public static UnaryListOp REVERSE = new UnaryListOp() {

            @Override
            protected String getFunctionName() {
                return "reverse";
            }

            @Override
            protected void genNonNullCase(GenerationContext nonNullCtxt, CValue list, CLValue res) {
                CListType listType = (CListType) list.getType();
                VarDecl len = new VarDecl(CG.Type.INT, null, listType.getLength(list));
                nonNullCtxt.add(len);
                // from 0 to len-1 we copy value [(len - 1 ) - i]
                VarDecl index = new VarDecl(CG.Type.INT);
                nonNullCtxt.add(index);
                // Index i of the result takes element len - i - 1: with length 4, index 0 gets
                // element 3 and index 3 gets element 0.
                listType.generateNewArrays(res, len, nonNullCtxt);
                For elementLoop = CListType.createElementLoop(index, len, nonNullCtxt);
                listType.getElementLValue(res, index).assignFrom(elementLoop,
                        listType.getElementValue(list, CG.Op.SUM(len, new Op.UMinus(index), CG.literal(-1))));
            }
        };

        public static UnaryListOp FILTER_NULL = new UnaryListOp() {

            @Override
            protected String getFunctionName() {
                return "filternull";
            }

            @Override
            protected void genNonNullCase(GenerationContext nonNullCtxt, CValue list, CLValue res) {
                CListType listType = (CListType) list.getType();
                VarDecl len = new VarDecl(CG.Type.INT, null, listType.getLength(list));
                nonNullCtxt.add(len);
                // first we count
                VarDecl resIndex = new VarDecl(CG.Type.INT, null, CG.literal(0));
                nonNullCtxt.add(resIndex);
                VarDecl index = new VarDecl(CG.Type.INT);
                nonNullCtxt.add(index);
                // The first loop counts the non-null elements so the result can be sized exactly:
                // [a, null, b] gives 2.
                For countLoop = CListType.createElementLoop(index, len, nonNullCtxt);
                countLoop.add(new Op.PlusAssign(resIndex, CG.Op.TERNARY(listType.getElementValue(list, index).nullExpr(), CG.literal(0),
                        CG.literal(1))));

                // and copy
                listType.generateNewArrays(res, resIndex, nonNullCtxt);
                // resIndex is reused as the write position in the copy loop.
                nonNullCtxt.add(resIndex.assign(CG.literal(0)));
                For copyLoop = CListType.createElementLoop(index, len, nonNullCtxt);
                If elemCheck = new If().addTo(copyLoop);
                CValue elementValue = listType.getElementValue(list, index);
                Block validElem = elemCheck.addCondition(CG.Op.NOT(elementValue.nullExpr()));
                listType.getElementLValue(res, resIndex).assignFrom(validElem, elementValue);
                validElem.add(CG.Op.PREINCR(resIndex));
            }
        };

        public static UnaryListOp SORT = new UnaryListOp() {

            @Override
            protected String getFunctionName() {
                return "sort";
            }

            @Override
            protected void genNonNullCase(GenerationContext nonNullCtxt, CValue list, CLValue res) {
                // Sorts ascending by passing true and no comparison function.
                res.assignFrom(nonNullCtxt, SorterGen.sort(nonNullCtxt, list, CValue.literal(true)));
            }
        };

        public static UnaryListOp UNIQUE = new UnaryListOp() {

            @Override
            protected String getFunctionName() {
                return "unique";
            }

            @Override
            protected void genNonNullCase(GenerationContext nonNullCtxt, CValue list, CLValue res) {
                CListType listType = (CListType) list.getType();
                //Sorted is actually an rvalue (generated) but we can call it an lvalue
                CValue sorted = SorterGen.sort(nonNullCtxt, list, CValue.literal(true));
                VarDecl len = new VarDecl(int.class, null, listType.getLength(list));
                nonNullCtxt.add(len);
                VarDecl resPos = new VarDecl(int.class, null, CG.literal(0));
                VarDecl index = new VarDecl(int.class, null, CG.literal(0));
                nonNullCtxt.add(resPos);
                nonNullCtxt.add(index);
                // index scans the sorted copy and resPos marks the slot of the value being kept.
                // Each outer turn keeps one value, and the inner loop skips its duplicates. For
                // [1,1,2,3,3]: keep 1 and skip to 2, move 2 to slot 1, move 3 to slot 2, ending
                // with resPos 3.
                While outer = new While(CG.Op.LT(index, len));
                nonNullCtxt.add(outer);
                // first we copy since the current res isn't garanteed to be valid
                // list probably won't be valid
                If indexEqCheck = new If().addTo(outer);
                // The copy is skipped while index and resPos coincide, as they do until the first
                // duplicate has been skipped.
                Block indexNeqBlock = indexEqCheck.addCondition(new NotEqual(index, resPos));
                listType.getElementLValue(sorted, resPos).assignFrom(indexNeqBlock, listType.getElementValue(sorted, index));
                outer.add(CG.Op.PREINCR(index));
                While inner = new While(CG.Op.LT(index, len));
                outer.add(inner);
                GenerationContext innerCtxt = nonNullCtxt.push(inner);
                // inner loop skips every element equal to the one at resPos
                Expr cmp = listType.getElementValue(sorted, resPos).compareToExpr(listType.getElementValue(sorted, index), innerCtxt);

                // if not equal we just break
                If eqCheck = new If().addTo(inner);
                eqCheck.addCondition(Op.EQ_0(cmp)).add(CG.Op.PREINCR(index));
                eqCheck.elseBlock.add(new Break());
                // resPos now counts the kept values, and it becomes the size of the result.
                outer.add(CG.Op.PREINCR(resPos));
                listType.generateNewArrays(res, resPos, nonNullCtxt);
                listType.generateArrayCopy(nonNullCtxt, sorted, CG.literal(0), res, CG.literal(0), resPos);
            }
        };

        protected abstract void genNonNullCase(GenerationContext nonNullCtxt, CValue list, CLValue res);

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            final CListType listType = (CListType) args[0].getType();
            return new AbstractAggregateExprs.InstanceNamedCFunction(getFunctionName(), loc, listType, args) {

                @Override
                public boolean isPurelyFunctional() {
                    return true;
                }

                @Override
                protected CValue calculateImpl(GenerationContext genCtxt) {
                    CValue list = getOnlyChild().calculate(genCtxt);
                    CVarDecl res = new CVarDecl(getLocation(), listType, genCtxt);
                    // A null list gives a null result; genNonNullCase only fills the non-null
                    // branch.
                    GenerationContext nonNullCtxt = ExprUtil.genHandleNullCase(genCtxt, list.nullExpr(), res);
                    genNonNullCase(nonNullCtxt, list, res);
                    return res;
                }

                // Rebuilding with new children goes through the same operator instance, so the
                // copy keeps its behaviour.
                @Override
                public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
                    return UnaryListOp.this.instantiate(getLocation(), ctxt, children.toArray(new AggregateExpr[children.size()]));
                }
            };
        }
    }

    public static class SortOp extends CAnyListOp {

        @Override
        protected String getFunctionName() {
            return "sort";
        }

        @Override
        protected long scoreRemainder(TypedExpr[] args, boolean canCoerceAll) {
            // Takes a list with an ascending flag, a comparison function, or the flag followed by
            // the function. A flag alone scores 0, and a function is scored against MergeOp's
            // comparison signature.
            if (args.length != 2 && args.length != 3) {
                return Long.MAX_VALUE;
            }
            CompleteDataType elementType = ((CListType) args[0].getType()).getElementType().createCompleteDataType();
            switch (args.length) {
                case 2:
                    if (args[1].getType() != CType.BOOL) {
                        return MergeOp.scoreCompareFunctionType(args[1].getType(), elementType);
                    } else {
                        return 0;
                    }
                case 3:
                    if (args[1].getType() != CType.BOOL) {
                        return Long.MAX_VALUE;
                    } else {
                        return MergeOp.scoreCompareFunctionType(args[2].getType(), elementType);
                    }
                default:
                    return Long.MAX_VALUE;
            }
        }

        @Override
        public CExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            final CListType listType = (CListType) args[0].getType();
            int builtinIndex = -1;
            if (args.length == 2 && args[1].getType() instanceof CBuiltinType) {
                builtinIndex = 1;
            }
            if (args.length == 3 && args[2].getType() instanceof CBuiltinType) {
                builtinIndex = 2;
            }
            // A builtin function argument is coerced to the (element, element) to LONG signature
            // before the node is built.
            if (builtinIndex != -1) {
                args = convertBuiltinArgsToFunctions(args, builtinIndex, MergeOp
                        .createCompareFunctionType(listType.getElementType().createCompleteDataType()));
            }
            return new CopBasedCExpr(loc, ctxt, listType, args) {

                @Override
                protected CValue calculateImpl(GenerationContext genCtxt) {
                    CVarDecl res = new CVarDecl(getLocation(), listType, genCtxt);
                    CValue listValue = getChild(0).calculate(genCtxt);
                    // Ascending defaults to true when no flag is given.
                    CValue ascending = CValue.literal(true);
                    CExpr function = null;
                    if (getChild(1).getType() == CType.BOOL) {
                        ascending = getChild(1).calculate(genCtxt);
                        if (getChildCount() == 3) {
                            function = (CExpr) getChild(2);
                        }
                    } else {
                        function = (CExpr) getChild(1);
                    }
                    // A null list or a null flag gives a null result. The function is evaluated
                    // only in the non-null branch.
                    GenerationContext nonNullCtxt = ExprUtil.genHandleNullCase(genCtxt, CG.Op.OR(listValue.nullExpr(),
                            ascending.nullExpr()), res);
                    CVarDecl funcVar = null;
                    if (function != null) {
                        funcVar = new CVarDecl(function.getType(), CG.unique("cmpFunc"), nonNullCtxt,
                                function.calculate(nonNullCtxt));
                    }
                    res.assignFrom(nonNullCtxt, SorterGen.sort(nonNullCtxt, listValue, ascending, funcVar));
                    return res;
                }

                @Override
                public boolean isPurelyFunctional() {
                    return true;
                }
            };
        }
    }

    public static UnaryListOp LOWER_LIST = new UnaryListOp() {

        @Override
        protected String getFunctionName() {
            return "lower";
        }

        // Accepts only a single list whose elements are strings.
        @Override
        protected long scoreRemainder(TypedExpr[] args, boolean canCoerceAll) {
            if (args.length != 1 || ((CListType) args[0].getType()).getElementType() != CType.STRING) {
                return Long.MAX_VALUE;
            }
            for (int i = 1; i < args.length; i++) {
                if (Coercer.rateCoercion(args[i].getType(), CType.STRING) == Long.MAX_VALUE) {
                    return Long.MAX_VALUE;
                }
            }
            return 0;
        }

        @Override
        protected void genNonNullCase(GenerationContext nonNullCtxt, CValue list, CLValue res) {
            CListType listType = (CListType) list.getType();
            VarDecl index = new VarDecl(int.class, null, CG.literal(0));
            nonNullCtxt.add(index);
            // The lowered values go into a fresh array of the same length. The for-each yields no
            // position, so index is advanced by hand.
            CVarDecl lowered = new CVarDecl(listType.getDeclType(), CG.unique("lowered"), nonNullCtxt, CValue.NULL);
            listType.generateNewArrays(lowered, listType.getLength(list), nonNullCtxt);
            nonNullCtxt = nonNullCtxt.startForEach(list.toExternalExpression(nonNullCtxt),
                    listType.getElementType().getExternalExpressionType());
            Expr forEachElement = nonNullCtxt.getForEachElement();
            // Each element is lowered through StrUtil.toLowerCase applied to its external value.
            CVarDecl var = new CVarDecl(CType.STRING, null, nonNullCtxt,
                    StrGen.toCV(CG.staticCall(StrUtil.class, "toLowerCase", forEachElement)));
            listType.getElementLValue(lowered, index).assignFrom(nonNullCtxt, var);
            nonNullCtxt.add(CG.Op.PREINCR(index));
            nonNullCtxt = nonNullCtxt.endForEach();
            res.assignFrom(nonNullCtxt, lowered);
        }
    };

    /**
     * Evaluates args from startIndex up to endIndex (exclusive) and emits a run-time check that
     * all non-null lists share one length, which ends up in lengthVar. lengthVar starts at -1,
     * meaning no list seen yet. The first non-null list sets it, and later lists must match or an
     * EvalException is thrown. Lengths 3, null, 3 pass with 3, while 3 then 4 throws; if every
     * list is null, lengthVar stays -1.
     */
    public static CValue[] genCheckListArgsLengthsEqual(GenerationContext genCtxt, AggregateExpr[] args,
            int startIndex, int endIndex, VarDecl lengthVar) {

        int numLists = endIndex - startIndex;
        CValue[] retLists = new CValue[numLists];
        genCtxt.add(lengthVar.assign(CG.literal(-1)));
        for (int i = 0; i < numLists; i++) {
            retLists[i] = args[i + startIndex].calculate(genCtxt);
            // Each list's checks nest inside its own non-null branch, and all three levels are
            // closed before the next list.
            genCtxt = genCtxt.startIf(CG.Op.NOT(retLists[i].nullExpr()));
            VarDecl currLength = new VarDecl(CG.Type.INT, CG.unique("currLen")).addTo(genCtxt);
            genCtxt.add(currLength.assign(((CListType) retLists[i].getType()).getLength(retLists[i])));
            genCtxt = genCtxt.startIf(CG.Op.EQ(lengthVar, CG.literal(-1)));
            genCtxt.add(lengthVar.assign(currLength));
            genCtxt = genCtxt.addElse();
            genCtxt = genCtxt.startIf(CG.Op.NOT(CG.Op.EQ(lengthVar, currLength)));
            genCtxt.add(new Throw(EvalException.class, "All input lists to this function must have the same length"));
            genCtxt = genCtxt.endIf();
            genCtxt = genCtxt.endIf();
            genCtxt = genCtxt.endIf();
        }
        return retLists;
    }

    /**
     * Evaluates the lists from startIndex up to endIndex (exclusive) and brings them all to the
     * longest length by padding with nulls. maxLength is only ever raised, so the caller must give
     * it a starting value. Lists shorter than that starting value are padded to it as well.
     */
    public static CValue[] genPadShorterArgsLists(GenerationContext genCtxt, AggregateExpr[] args, int startIndex,
            int endIndex, VarDecl maxLength) {
        int numLists = endIndex - startIndex;
        CValue[] retLists = new CValue[numLists];
        // The first pass raises maxLength to the length of the longest non-null list.
        for (int i = 0; i < numLists; i++) {
            VarDecl currLength = new VarDecl(CG.Type.INT, CG.unique("currLen")).addTo(genCtxt);
            retLists[i] = args[i + startIndex].calculate(genCtxt);
            genCtxt = genCtxt.startIf(CG.Op.NOT(retLists[i].nullExpr()));
            genCtxt.add(currLength.assign(((CListType) retLists[i].getType()).getLength(retLists[i])));
            genCtxt = genCtxt.startIf(CG.Op.LT(maxLength, currLength));
            genCtxt.add(maxLength.assign(currLength));
            genCtxt = genCtxt.endIf();
            genCtxt = genCtxt.endIf();
        }
        // In the second pass, a shorter list is copied into a new array of maxLength with its tail
        // set to null: with lengths 2 and 4, the first list gets two nulls. A list already at
        // maxLength is used as it is, and a null list stays null.
        for (int i = 0; i < numLists; i++) {
            VarDecl currLength = new VarDecl(CG.Type.INT, CG.unique("currLen")).addTo(genCtxt);
            CValue currList = retLists[i];
            CListType lType = (CListType) retLists[i].getType();
            CVarDecl newList = new CVarDecl(lType.getDeclType(), CG.unique("newList"), genCtxt, CValue.NULL);
            genCtxt = genCtxt.startIf(CG.Op.NOT(retLists[i].nullExpr()));
            genCtxt.add(currLength.assign(lType.getLength(retLists[i])));
            genCtxt = genCtxt.startIf(CG.Op.LT(currLength, maxLength));

            lType.generateNewArrays(newList, maxLength.ref(), genCtxt);
            lType.generateArrayCopy(genCtxt, currList, CG.literal(0), newList, CG.literal(0), currLength.ref());
            GenerationContext forCtxt = genCtxt.startForCounter(currLength.ref(), maxLength.ref());
            lType.getElementLValue(newList, forCtxt.getForCounter()).assignFrom(forCtxt, CValue.NULL);
            forCtxt.endFor();
            genCtxt = genCtxt.addElse();
            newList.assignFrom(genCtxt, currList);
            genCtxt = genCtxt.endIf();
            genCtxt = genCtxt.endIf();
            // The returned values replace the evaluated ones, so callers read the padded lists.
            retLists[i] = newList;
        }
        return retLists;
    }

    public static AggregateExpr[] convertBuiltinArgsToFunctions(AggregateExpr[] args, int indexOfBuiltin, Schema inputSchema, CType retType) {
        // A convenience form that builds the function type from an input schema and a return type.
        return convertBuiltinArgsToFunctions(args, indexOfBuiltin, new CFunctionType(inputSchema, retType));
    }

    /**
     * Copies the argument array and replaces the entry at indexOfBuiltin with its coercion to
     * funcType; the passed array is left unchanged.
     */
    public static AggregateExpr[] convertBuiltinArgsToFunctions(AggregateExpr[] args, int indexOfBuiltin, CFunctionType funcType) {
        AggregateExpr[] newArgs = new AggregateExpr[args.length];
        for (int i = 0; i < args.length; i++) {
            newArgs[i] = args[i];
        }
        newArgs[indexOfBuiltin] = Coercer.coerce(args[indexOfBuiltin], funcType);
        return newArgs;
    }

    /**
     * Returns a shuffled copy of the list. The copy is made through generateNewArrays and
     * generateArrayCopy and then shuffled in place, so the evaluated input is not reordered.
     */
    public static CValue genPermutedList(GenerationContext genCtxt, AggregateExpr list, AggregateExpr seed) {
        assert (list.getType().isList());
        CValue original = list.calculate(genCtxt);
        CListType lType = (CListType) original.getType();
        CVarDecl newList = new CVarDecl(lType.getDeclType(), CG.unique("newList"), genCtxt, CValue.NULL);
        lType.generateNewArrays(newList, lType.getLength(original), genCtxt);
        lType.generateArrayCopy(genCtxt, original, CG.literal(0), newList, CG.literal(0), lType.getLength(original));
        // Fisher-Yates shuffle of the copy; the given seed is used for the Random when present
        CG.New randomInstance;
        // With a seed, the Random is built from the seed's external value, so the same seed gives
        // the same order. Without a seed, the default constructor is used.
        if (seed != null) {
            randomInstance = new CG.New(Random.class, false, new CG.Expr[] { seed.calculate(genCtxt).toExternalExpression(genCtxt) });
        } else {
            randomInstance = new CG.New(Random.class);
        }
        VarDecl random = genCtxt.addVariable(Random.class, CG.unique("random"), randomInstance);
        // loop to replace
        GenerationContext forCtxt = genCtxt.startForCounter(CG.literal(0), lType.getLength(original));
        // At step i an index is drawn from 0..i through nextInt(i + 1), and the two slots swap
        // through a temporary. At i = 0 the draw is always 0, so nothing moves.
        VarDecl picked = forCtxt.addVariable(int.class, CG.unique("picked"), random.call("nextInt", CG.Op.ADD(forCtxt
                .getForCounter(), CG.literal(1))));
        CVarDecl temp = new CVarDecl(Location.NOWHERE, lType.getElementType(), forCtxt);
        CLValue lhs = lType.getElementLValue(newList, picked);
        CLValue rhs = lType.getElementLValue(newList, forCtxt.getForCounter());
        temp.assignFrom(forCtxt, lhs);
        lhs.assignFrom(forCtxt, rhs);
        rhs.assignFrom(forCtxt, temp);
        forCtxt.endFor();
        return newList;
    }

}
