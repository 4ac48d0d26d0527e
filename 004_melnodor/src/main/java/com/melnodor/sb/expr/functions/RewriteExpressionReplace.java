/*
 * Exposes a three-string function that parses an expression string and swaps each subtree whose
 * string form equals a target string for a parsed replacement. It then returns the re-rendered
 * expression. The resolver and the score both check argument types, and the op builds a function
 * node from three child expressions. That node's evaluation goes through a Java call to
 * rewriteExpression. The tree walk lives in the nested RewriteExpression class, which is built per
 * call and holds no state beyond its three inputs.
 */
package com.melnodor.sb.expr.functions;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.client.CustomFunctionResolver;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.UnboundExpr;
import com.melnodor.sb.expr.op.AbstractAggregateExprs;
import com.melnodor.sb.expr.op.CFunctionOp;
import com.melnodor.sb.expr.op.CallJavaAliasedOp;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.List;

public class RewriteExpressionReplace {

    /**
     * Function name passed both to the op's constructor and to every function node built from it,
     * so both carry the same name.
     */
    public static final String NAME = "_rewrite_expr_replace";

    /**
     * Expected data types by position: expression text, text to replace, replacement text. Every
     * checkTypes overload compares against this array in order.
     */
    private static final DataType[] ARGUMENT_TYPES = new DataType[] { DataType.STRING, DataType.STRING, DataType.STRING };

    /**
     * Returns the string result type only when the three argument types are exactly STRING,
     * STRING, STRING, and null otherwise. The CustomFunctionResolver annotation below names this
     * method.
     */
    public static CompleteDataType rewriteExpressionResolver(
            CompleteDataType exprString, CompleteDataType replaceThis, CompleteDataType replacement) {

        if (!checkTypes(ARGUMENT_TYPES, exprString, replaceThis, replacement))
            return null;
        return CompleteDataType.forString();
    }

    @CustomFunctionResolver("rewriteExpressionResolver")
    public static String rewriteExpression(String exprString, String replaceThis, String replacement)
            throws ExprException {

        // A new RewriteExpression is created on each call, so no parsed trees carry over between
        // calls.
        return new RewriteExpression(exprString, replaceThis, replacement).rewrite();
    }

    public static class CRewriteExpressionOp extends CFunctionOp {

        public CRewriteExpressionOp() {
            super(NAME);
        }

        /**
         * The assert only runs with assertions enabled; without them, a shorter args array fails
         * at the index access with ArrayIndexOutOfBoundsException.
         */
        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            assert args.length == 3;
            return new CRewriteExpressionFuncExpr(loc, args[0], args[1], args[2]);
        }

        /**
         * Returns Long.MAX_VALUE when the argument count or any argument's data type differs from
         * ARGUMENT_TYPES, and 0 for an exact match. canCoerceAll is not consulted.
         */
        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            if (!checkTypes(ARGUMENT_TYPES, args))
                return Long.MAX_VALUE;
            return 0;
        }
    }

    public static class CRewriteExpressionFuncExpr extends AbstractAggregateExprs.InstanceNamedCFunction {

        protected CRewriteExpressionFuncExpr(LocatedItem loc,
                AggregateExpr exprString, AggregateExpr replaceThis, AggregateExpr replacement) {
            super(NAME, loc.getLocation(), CType.STRING, exprString, replaceThis, replacement);
        }

        @Override
        public CValue calculateImpl(GenerationContext genCtxt) {

            try {
                // All three parameters and the result are declared as strings, so the Java call
                // binds to rewriteExpression(String, String, String).
                CompleteDataType[] dts = new CompleteDataType[] { CompleteDataType.forString(),
                        CompleteDataType.forString(), CompleteDataType.forString() };
                CallJavaAliasedOp callJavaVersion = new CallJavaAliasedOp(getLocation(), RewriteExpressionReplace.class,
                        "rewriteExpression", dts, CompleteDataType.forString(), false);
                // The call op is built and instantiated with this node's children, in a fresh
                // ExprContext, on every evaluation. Its calculated value is returned as this
                // node's value.
                return callJavaVersion
                        .instantiate(getLocation(), new ExprContext(new TypecheckEnv()), getChildrenArray())
                        .calculate(genCtxt);
            } catch (ExprException e) {
                // calculateImpl declares no checked exception, so a failure to build or
                // instantiate the call surfaces as a RuntimeException wrapping the ExprException.
                throw new RuntimeException(e);
            }
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new CRewriteExpressionFuncExpr(getLocation(), children.get(0), children.get(1), children.get(2));
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }
    }

    private static class RewriteExpression {

        private final String exprString;
        private final String replaceThis;
        private final String replacement;

        public RewriteExpression(String exprString, String replaceThis, String replacement) {
            this.exprString = exprString;
            this.replaceThis = replaceThis;
            this.replacement = replacement;
        }

        public String rewrite() throws ExprException {
            // Returns the input unchanged when it is null or when replaceThis does not occur as a
            // substring, which skips parsing. The test is textual: for "ab + c" with target "b"
            // the substring matches and the tree is parsed, but no subtree renders as "b". The
            // result is then the getStringRep of the unchanged tree, which need not match the
            // input's spacing.
            if (exprString == null || !exprString.contains(replaceThis)) {
                return exprString;
            }
            SBExpr expr = ExprUtil.parseUnbound(LocatedString.wrap(exprString));
            // The replacement is parsed once, and that same tree object is inserted at every
            // match.
            SBExpr replacementExpr = ExprUtil.parseUnbound(LocatedString.wrap(replacement));
            return transformExpr(expr, replaceThis, replacementExpr).getStringRep();
        }

        private SBExpr transformExpr(SBExpr sbExpr, String replaceThisExpr, SBExpr replacementExpr)
                throws ExprException {
            SBExpr ret = sbExpr;
            // Matching compares rendered string forms, so the target must be written the way
            // getStringRep renders the subtree. A match replaces the whole node, and the
            // replacement is never searched, so a replacement that contains the target cannot
            // loop.
            if (ret.getStringRep().equals(replaceThisExpr)) {
                ret = replacementExpr;
            } else {
                List<SBExpr> children = new ArrayList<SBExpr>(sbExpr.getChildCount());

                for (SBExpr child : sbExpr.getChildren()) {
                    // A child equal to the target is replaced directly. Otherwise the recursion
                    // checks the child again at its own top and then walks its children.
                    if (child.getStringRep().equals(replaceThisExpr)) {
                        child = replacementExpr;
                    } else {
                        child = transformExpr(child, replaceThisExpr, replacementExpr);
                    }
                    children.add(child);
                }
                // Only UnboundExpr nodes are rebuilt with the new children. For any other node
                // type the collected children are dropped and the original node is returned.
                if (ret instanceof UnboundExpr) {
                    UnboundExpr unbound = (UnboundExpr) ret;
                    ret = unbound.copyWithDifferentChildren(children);
                }
            }
            return ret;
        }
    }

    /**
     * Reduces each complete type to its DataType and defers to the array comparison.
     */
    private static boolean checkTypes(DataType[] expected, CompleteDataType... args) {
        DataType[] types = new DataType[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i].getDataType();
        }
        return checkTypes(expected, types);
    }

    private static boolean checkTypes(final DataType[] expected, final TypedExpr[] args) {
        final DataType[] types = new DataType[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i].getType().getDataType();
        }
        return checkTypes(expected, types);
    }

    /**
     * Requires equal length and an identical DataType at every position. For example, STRING,
     * STRING against the three-STRING array fails on length before any element is compared.
     */
    private static boolean checkTypes(final DataType[] expected, final DataType[] types) {
        if (types.length != expected.length)
            return false;
        for (int i = 0; i < types.length; i++) {
            if (types[i] != expected[i])
                return false;
        }
        return true;
    }

}
