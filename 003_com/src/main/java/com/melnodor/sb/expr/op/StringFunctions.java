/*
 * Builds expression-tree nodes for the string functions of the expression language, such as
 * substr, trim, replace, the regex functions, split and format, together with the static helpers
 * their generated code calls at run time. Most nodes follow one pattern in calculateImpl: declare
 * a result variable in the GenerationContext, set it null when any argument is null, and emit a CG
 * call into StrUtil, java.lang.String or SBPattern otherwise. The regex-based nodes share
 * SBPattern's process-wide synchronized cache, keyed by pattern text and flags. CompileTimeRegex
 * checks constant patterns while the expression is being built and hands the pattern to the
 * context's cached state. The COp subclasses score argument lists for overload choice and build
 * their nodes in instantiate. The static formatter registry chooses how format() renders each
 * argument by data type.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.DataType;
import com.melnodor.sb.PureFunction;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AbstractCValues;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CBoolValue;
import com.melnodor.sb.expr.CStringValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CIntType;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CPrimitiveType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.expr.util.StrUtil;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.StringManipulator;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * This pseudo-expr-op is just a convenient place to stick a bunch of string-related functions.
 *
 */
public class StringFunctions {

    /**
     * Shared StringManipulator that compiles every regex here, both in the SBPattern cache and in
     * CompileTimeRegex's build-time check, so both sides compile a pattern the same way.
     */
    private static final StringManipulator smso = StringManipulator.getManipulator();

    /** 4 * 2^30 fits in a long without an issue */
    private final static long MAX_ADDR_NUMBER = 4L * (1L << 30);

    /**
     * A CFunction taking a string and a length.
     * The string value itself is returned unchanged.
     *
     */
    public static class StrResizeFunction extends AbstractAggregateExprs.CFunction {

        /**
         * Both arguments are kept as children in the order string, length, and
         * copyWithDifferentChildren relies on that order when it rebuilds the node from indexes 0
         * and 1.
         */
        public StrResizeFunction(Location loc, AggregateExpr string, AggregateExpr length) throws ExprException {
            super(loc, CType.STRING, string, length);
        }

        @Override
        public String getFunctionName() {
            return "strresize";
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }

        @Override
        protected CValue calculateImpl(GenerationContext block) {
            // Only the left (string) child is evaluated, and its CValue is returned as is, null
            // state included, so no new variable is declared.
            return getLeftChild().calculate(block);
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
                throws ExprException {
            // Rebuilds from the children list using the constructor's order: index 0 is the string
            // and index 1 is the length.
            return new StrResizeFunction(getLocation(), children.get(0), children.get(1));
        }
    }


    /**
     * A CFunction to check if the length of a string is equal to a certain length.
     * If the length is not equal, then the original string is clipped down to the desired length.
     * The length/clipping is checked using the length function and the subst function, and on the literal,
     * not on the byte representation of the string.
     *
     */
    public static class StrResizeTruncFunction extends AbstractAggregateExprs.CFunction {

        /**
         * The helper SubstrFunction shares the same string and length expressions with a literal
         * offset of 0, so it computes substr(string, 0, length). It is created under this
         * function's name, so its run-time error messages say strresizetrunc.
         */
        public StrResizeTruncFunction(Location loc, AggregateExpr string, AggregateExpr length) throws ExprException {
            super(loc, CType.STRING, string, length);
            this.truncate = new SubstrFunction(
                    getFunctionName(),  loc, string, CValue.literal(0), length);
        }

        /**
         * Emits the clipping code. calculateImpl only reaches it in the branch where the string is
         * known to be longer than the requested length.
         */
        private final SubstrFunction truncate;

        @Override
        public String getFunctionName() {
            return "strresizetrunc";
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
                throws ExprException {
            return new StrResizeTruncFunction(getLocation(), children.get(0), children.get(1));
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {

            // One result variable is declared before the branches, so the null, unchanged and
            // truncated branches all assign to it and the caller sees a single value.
            CVarDecl ret = new CVarDecl(getLocation(), getType()).addTo(genCtxt);

            CValue string = getChild(0).calculate(genCtxt);
            CValue length = getChild(1).calculate(genCtxt);
            // Integer form of the length. It is only compared after the condition has checked
            // length for null.
            CG.Expr lenExpr = CType.INT.value(length);

            // Three-way chain. A null string gives null; a null length, or a string no longer than
            // length, gives the string unchanged; anything else is clipped. Example: ("ab", 3) is
            // returned as "ab", while ("abcdef", 3) falls through to the else branch and becomes
            // "abc".
            CG.If ifNull = new CG.If().addTo(genCtxt);
            CG.Block nullStrBlock = ifNull.addCondition(string.nullExpr());
            ret.setNull(nullStrBlock);

            // A null length counts as "no clipping", so strresizetrunc(s, null) returns s rather
            // than null.
            CG.Block smallerStrBlock = ifNull.addCondition(CG.Op.OR(length.nullExpr(),
                                    new CG.Op.LTE(StrGen.length(string), lenExpr)));
            ret.assignFrom(smallerStrBlock, string);

            // The else branch is reached only when the string length is greater than the length
            // argument. Any negative length therefore always ends here, because a string length is
            // at least 0: ("", -1) compares 0 <= -1, which is false.
            final GenerationContext truncateCtxt = genCtxt.push(ifNull.elseBlock);
            // Throws an EvalException for a negative length before substr runs, so the caller gets
            // this function's error message instead of substr's.
            checkLength(truncateCtxt, length, getFunctionName());
            // The substr code is emitted inside the else block. Here 0 + length never exceeds the
            // string length, so substr's own upper-bound check cannot fire.
            ret.assignFrom(truncateCtxt, truncate.calculate(truncateCtxt));

            return ret;
        }
    }

    /**
     * A CFunction returning its string argument unchanged.
     *
     */
    public static class StrVarLenFunction extends AbstractAggregateExprs.CFunction {

        /**
         * Single-argument node with a STRING result. It does not declare ExprException, unlike the
         * resize functions.
         */
        public StrVarLenFunction(Location loc, AggregateExpr string)  {
            super(loc, CType.STRING, string);
        }

        @Override
        public String getFunctionName() {
            return "strvarlen";
        }

        @Override
        protected CValue calculateImpl(GenerationContext block) {
            // Returns the argument's CValue unchanged, with no new variable and no null handling
            // of its own.
            return getOnlyChild().calculate(block);
        }

        @Override
        public StrVarLenFunction copyWithDifferentChildren(List<AggregateExpr> children)
                throws ExprException {
            return new StrVarLenFunction(getLocation(), children.get(0));
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }
    }

    /**
     * CFunction InFunction. Is just a pretty front end for contains()
     */
    public static class InFunction extends ContainsFunction {

        /**
         * The source syntax puts the needle first, but the arguments are passed to
         * ContainsFunction as (haystack, needle). Child 0 is therefore the haystack and child 1
         * the needle, so "b" in "abc" is evaluated as "abc".contains("b").
         */
        public InFunction(Location loc, AggregateExpr needle, AggregateExpr haystack)  {
            super(loc, haystack, needle);
        }

        @Override
        public double getPrecedence() {
            // Both precedences are 45, so getStringRepImpl prints parentheses around a child only
            // when that child's operator binds less tightly than this value requires.
            return 45.0D;
        }

        @Override
        public double getPrecedenceRequiredForChild(int childNum){
            return 45.0D;
        }

        @Override
        public String getStringRepImpl() {
            // Prints the needle (child 1), then "in", then the haystack (child 0), which gives
            // back the source order "x in y".
            return printChild(1) + " in " + printChild(0);
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
                throws ExprException {
            // The children list is ordered haystack, needle, but the constructor takes the needle
            // first, so the indexes are swapped here to keep the same meaning.
            return new InFunction(getLocation(), children.get(1), children.get(0));
        }
    }

    /**
     * Shared base for boolean predicates on two strings. The generated code calls the named
     * java.lang.String method on the haystack with the needle as its only argument. Subclasses
     * supply both the user-facing function name and the Java method name.
     */
    public static abstract class BaseStringContainsFunction extends AbstractAggregateExprs.CFunction {
        private final String funcName;
        /**
         * Name of the java.lang.String method called at run time. It is kept apart from funcName
         * because the two differ in case, e.g. startswith against startsWith.
         */
        private final String stringMethodName;

        public BaseStringContainsFunction(Location loc, AggregateExpr haystack, AggregateExpr needle, String sbFuncName, String methodName) {
            super(loc, CType.BOOL, haystack, needle);
            funcName = sbFuncName;
            stringMethodName = methodName;
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }

        @Override
        public String getFunctionName() {
            return funcName;
        }

        @Override
        protected CValue calculateImpl(GenerationContext block) {
            // Child 0 is always the haystack and child 1 the needle, whatever order the subclass's
            // syntax uses.
            CValue haystack = getChild(0).calculate(block);
            CValue needle = getChild(1).calculate(block);
            CVarDecl res = new CVarDecl(getType());
            res.add(block);
            // The result is null when either argument is null; otherwise it is the boolean the
            // String method returns. For example, endswith("abc", "bc") gives
            // "abc".endsWith("bc"), which is true.
            CType.BOOL.assignNullOrValue(block, res,
                    CG.Op.OR(haystack.nullExpr(), needle.nullExpr()),
                    StrGen.toCG(haystack).call(stringMethodName,
                            StrGen.toCG(needle)));
            return res;
        }
    }

    /**
     * CFunction ContainsFunction
     */
    public static class ContainsFunction extends BaseStringContainsFunction {

        public ContainsFunction(Location loc, AggregateExpr haystack, AggregateExpr needle)  {
            // The user name and the Java method name are both "contains", which gives
            // String.contains(CharSequence): a substring test.
            super(loc, haystack, needle, "contains", "contains");
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new ContainsFunction(getLocation(), children.get(0), children.get(1));
        }
    }

    /**
     * CFunction StartsWithFunction
     */
    public static class StartsWithFunction extends BaseStringContainsFunction {

        public StartsWithFunction(Location loc, AggregateExpr haystack, AggregateExpr needle)  {
            // Maps the user name "startswith" to String.startsWith, which is true when the needle
            // is a prefix; an empty needle matches any string.
            super(loc, haystack, needle, "startswith", "startsWith");
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new StartsWithFunction(getLocation(), children.get(0), children.get(1));
        }
    }

    /**
     * CFunction EndsWithFunction
     */
    public static class EndsWithFunction extends BaseStringContainsFunction {

        public EndsWithFunction(Location loc, AggregateExpr haystack, AggregateExpr needle)  {
            // Maps "endswith" to String.endsWith, a suffix test.
            super(loc, haystack, needle, "endswith", "endsWith");
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new EndsWithFunction(getLocation(), children.get(0), children.get(1));
        }
    }

    /**
     * Very simple random string generator. Just generates uppercase letters.
     */
    public static class RandomStringFunction extends AbstractAggregateExprs.CFunction {

        /**
         * One Random instance for the whole process, shared by every randomstring call in every
         * generated expression.
         */
        private static Random random = new Random();

        private static char START_CHAR = 'A';
        private static char END_CHAR = 90;//'Z'

        /**
         * Counts the characters from START_CHAR through END_CHAR inclusive, which is 26 with the
         * values shown, so nextInt(RANGE) yields offsets 0 to 25.
         */
        private static int RANGE = END_CHAR - START_CHAR + 1;
        /**
         * Generates a 'random' String of the passed length. The String simply
         * contains randomly chosen uppercase letters.
         * There is no particular guarantees on the randomness of this string.
         *
         * This method is called directly from CG. It must not be
         * changed before completely un-tying it from here.
         *
         * @param len the length of the requested string.
         * @return a String of the requested length, or null if the length is less
         * than zero.
         */

        public static String getRandomString(int len) {
            // A negative length gives a null string rather than an exception, so randomstring(-1)
            // evaluates to null in the expression.
            if(len < 0)
                return null;

            // Length 0 returns early with an empty string, without filling a zero-length array.
            if(len == 0)
                return "";

            char [] chars = new char[len];
            for(int i = 0; i < len; ++i) {
                // Each position gets START_CHAR plus a random offset in [0, RANGE), which keeps
                // every character between START_CHAR and END_CHAR.
                chars[i] = (char)(START_CHAR + random.nextInt(RANGE));
            }
            return new String(chars);
        }

        public RandomStringFunction(Location loc, AggregateExpr len)  {
            super(loc, CType.STRING, len);
        }

        @Override
        public String getFunctionName() {
            return "randomstring";
        }

        @Override
        public boolean isPurelyFunctional() {
            // Marked impure so the expression is not treated as interchangeable between
            // evaluations; each call should produce a fresh string.
            return false; // We want new numbers every time :)
        }

        @Override
        public boolean isCacheable() {
            // Not cacheable, so each evaluation emits a new call to getRandomString instead of
            // reusing an earlier result.
            return false;
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            final CValue len = getOnlyChild().calculate(genCtxt);
            // The result starts as CG.Null, so a null length leaves the result null without an
            // explicit else branch.
            CVarDecl res = new CVarDecl(getLocation(), CType.STRING, null, genCtxt, CG.Null);
            // The generated call sits inside an if on a non-null length. endIf returns to the
            // enclosing context, so code emitted afterwards is not placed inside the conditional.
            genCtxt = genCtxt.startIf(CG.Op.NOT(len.nullExpr()));
            res.assignFrom(genCtxt, StrGen.toCV(getLocation(),
                    CG.staticCall(RandomStringFunction.class, "getRandomString", CType.INT.value(len))));
            genCtxt = genCtxt.endIf();
            return res;
        }

        @Override
        public boolean isStaticallyEvaluatable() {
            // Reports static evaluatability even though the node is impure and not cacheable; what
            // the framework does with that mix is decided outside these classes.
            return true;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
                throws ExprException {
            // Only checked when assertions are enabled; otherwise a list of the wrong size fails
            // on get(0) or silently ignores extra entries.
            assert children.size() == 1 : "Expected 1 argument for randomstring, got " + children.size();
            return new RandomStringFunction(getLocation(), children.get(0));
        }

    }

    /**
     * {@link com.melnodor.sb.expr.AggregateExpr} and {@link com.melnodor.sb.expr.CExpr} for strlen(someString)
     */
    public static class StrLenFunction extends AbstractAggregateExprs.CFunction {

        public StrLenFunction(Location loc, AggregateExpr str)  {
            super(loc, CType.INT, str);
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }

        @Override
        public String getFunctionName() {
            return "length";
        }

        @Override
        protected CValue calculateImpl(GenerationContext block) {
            // No result variable is declared; the returned value builds its component expressions
            // on demand from the child's value.
            final CValue s = getOnlyChild().calculate(block);
            return new AbstractCValues.CFunctionValue(this, getLocation(), getType()) {
                @Override
                public CG.Expr componentRef(int i) {
                    // Component 1 is the null flag, passed through from the input. Every other
                    // component gives the length, or 0 when the input is null, so a null string
                    // yields a null INT whose value slot holds 0 instead of calling length() on
                    // null.
                    switch (i) {
                        case 1 : return s.nullExpr();
                        default : return CG.Op.TERNARY(s.nullExpr(), CG.literal(0), StrGen.length(s));
                    }
                }
            };
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
                throws ExprException {
            return new StrLenFunction(getLocation(), children.get(0));
        }
    }
    
    /**
     * Boolean test that is true for a null or zero-length string. Because null counts as empty,
     * the result itself is never null.
     */
    public static class IsEmptyFunction extends AbstractAggregateExprs.CFunction {

        public IsEmptyFunction(Location loc, AggregateExpr str)  {
            super(loc, CType.BOOL, str);
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }

        @Override
        public String getFunctionName() {
            return "isempty";
        }

        @Override
        protected CValue calculateImpl(GenerationContext block) {
            CVarDecl res = new CVarDecl(getType());
            res.add(block);
            CValue s = getOnlyChild().calculate(block);
            // The null check comes first in the OR, so isempty(null) evaluates to true rather than
            // to a null boolean.
            res.assignFrom(block, getType(), CG.Op.OR(s.nullExpr(), StrGen.isEmpty(s)));
            return res;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new IsEmptyFunction(getLocation(), children.get(0));
        }
    }

    /**
     * {@link com.melnodor.sb.expr.AggregateExpr} and {@link com.melnodor.sb.expr.CExpr} for rtrim(someString)
     * {@link CG} class support for this function.
     */
    public static class RTrimFunction extends TrimFunction{
        /**
         * One-argument form: trims the default whitespace, a single space, as set up in
         * TrimFunction.calculateImpl.
         */
        public RTrimFunction(Location loc, AggregateExpr string) throws ExprException{
            super(loc, string);
        }

        /**
         * Two-argument form: the second argument supplies the characters to strip instead of the
         * default space.
         */
        public RTrimFunction(Location loc, AggregateExpr string, AggregateExpr whitespace) throws ExprException {
            super(loc, string, whitespace);
        }

        @Override
        public String getFunctionName(){
            return "rtrim";
        }

        /**
         * With left off and right on, StrUtil.trim only strips from the end of the string.
         */
        @Override
        protected boolean isTrimLeft(){
            return false;
        }

        @Override
        protected boolean isTrimRight(){
            return true;
        }

        @Override
        public TrimFunction copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException{
            // The number of children picks the constructor, so a copy keeps the one- or
            // two-argument form; any other count is rejected with a RuntimeException.
            if(children.size() == 1){
                return new RTrimFunction(getLocation(), children.get(0));
            }
            else if(children.size() == 2){
                return new RTrimFunction(getLocation(), children.get(0), children.get(1));
            }
            else{
                throw new RuntimeException("Wrong number of args to bind TrimFunction");
            }
        }
    }

    /**
     * {@link com.melnodor.sb.expr.AggregateExpr} and {@link com.melnodor.sb.expr.CExpr} for ltrim(someString)
     * {@link CG} class support for this function.
     */
    public static class LTrimFunction extends TrimFunction{
        /**
         * Mirrors RTrimFunction's constructors. Only the trim side, chosen by the overrides below,
         * differs.
         */
        public LTrimFunction(Location loc, AggregateExpr string) throws ExprException{
            super(loc, string);
        }

        public LTrimFunction(Location loc, AggregateExpr string, AggregateExpr whitespace) throws ExprException {
            super(loc, string, whitespace);
        }

        @Override
        public String getFunctionName(){
            return "ltrim";
        }

        @Override
        protected boolean isTrimLeft(){
            // Left on and right off, so only leading characters are stripped.
            return true;
        }

        @Override
        protected boolean isTrimRight(){
            return false;
        }

        @Override
        public TrimFunction copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException{
            // Copies with the same arity as the original, as in RTrimFunction.
            if(children.size() == 1){
                return new LTrimFunction(getLocation(), children.get(0));
            }
            else if(children.size() == 2){
                return new LTrimFunction(getLocation(), children.get(0), children.get(1));
            }
            else{
                throw new RuntimeException("Wrong number of args to bind TrimFunction");
            }
        }
    }

    /**
     * {@link com.melnodor.sb.expr.AggregateExpr} and {@link com.melnodor.sb.expr.CExpr} for trim(someString)
     * {@link CG} class support for this function.
     */
    public static class TrimFunction extends AbstractAggregateExprs.CFunction {

        /**
         * The result type is taken from the string argument's type instead of being fixed to
         * STRING as in most nodes here.
         */
        public TrimFunction(Location loc, AggregateExpr string) throws ExprException {
            super(loc, string.getType(), string);
        }

        /**
         * The whitespace argument becomes child 1. calculateImpl checks the child count to decide
         * whether it exists.
         */
        public TrimFunction(Location loc, AggregateExpr string, AggregateExpr whitespace) throws ExprException {
            super(loc, string.getType(), string, whitespace);
        }


        @Override
        public String getFunctionName() {
            return "trim";
        }

        @Override 
        protected CValue calculateImpl(GenerationContext genCtxt) {
            // Enforced only when assertions are enabled; the constructors themselves only produce
            // one or two children.
            assert getChildCount() == 1 || getChildCount() == 2 : "TrimFunction should only be able to be called with one or two arguments";
            
            
            CValue stringValue = getChild(0).calculate(genCtxt);
            CValue wsValue = null;
            if(getChildCount() == 2)
                wsValue = getChild(1).calculate(genCtxt);
            else
                wsValue = CValue.literal(" ");
        
            // All trimming happens at run time in StrUtil.trim(string, whitespace, left, right).
            // The two boolean literals come from the isTrimLeft/isTrimRight overrides, which is
            // how the three trim classes share this method. No null guard is emitted here, so a
            // null argument is passed straight through to StrUtil.trim.
            return new CVarDecl(getLocation(), CType.STRING, null, genCtxt, StrGen.toCV(CG.staticCall(StrUtil.class, "trim", StrGen.toCG(stringValue), StrGen.toCG(wsValue), CG.literal(isTrimLeft()), CG.literal(isTrimRight()))));
        }

        /**
         * Plain trim strips both sides. Subclasses override one of these hooks to turn a side off.
         */
        protected boolean isTrimLeft(){
            return true;
        }

        protected boolean isTrimRight(){
            return true;
        }
        
        @Override
        public boolean isPurelyFunctional() {
            return true;
        }

        @Override
        public TrimFunction copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            if(children.size() == 1){
                return new TrimFunction(getLocation(), children.get(0));
            }
            else if(children.size() == 2){
                return new TrimFunction(getLocation(), children.get(0), children.get(1));
            }
            else{
                throw new RuntimeException("Wrong number of args to bind TrimFunction");
            }
        }
    }

    /**
     * Upper-cases the argument through StrUtil.toUpperCase at run time. No null guard is emitted
     * here, so the result for a null input is whatever that helper returns.
     */
    public static class Upper extends AbstractAggregateExprs.CFunction {

        public Upper(Location loc, AggregateExpr string) throws ExprException {
            super(loc, CType.STRING, string);
        }

        @Override
        public String getFunctionName() {
            return "upper";
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            // The argument is evaluated once and its CG form is passed to the helper. The result
            // is wrapped in a new STRING variable.
            CValue v = getOnlyChild().calculate(genCtxt);
            return new CVarDecl(
                    CType.STRING, null, genCtxt, StrGen.toCV(
                            CG.staticCall(
                                    StrUtil.class, "toUpperCase", 
                                    StrGen.toCG(v))));
        }

        @Override
        public Upper copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new Upper(getLocation(), children.get(0));
        }
    }
    /**
     * Lower-cases through StrUtil.toLowerCase and is built the same way as Upper, also with no
     * null guard of its own.
     */
    public static class Lower extends AbstractAggregateExprs.CFunction {

        public Lower(Location loc, AggregateExpr string) throws ExprException {
            super(loc, CType.STRING, string);
        }

        @Override
        public String getFunctionName() {
            return "lower";
        }

        @Override 
        protected CValue calculateImpl(GenerationContext genCtxt) {
            CValue v = getOnlyChild().calculate(genCtxt);
            return new CVarDecl(
                    CType.STRING, null, genCtxt, StrGen.toCV(
                            CG.staticCall(
                                StrUtil.class, "toLowerCase", 
                                StrGen.toCG(v))));
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }

        @Override
        public Lower copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new Lower(getLocation(), children.get(0));
        }
    }

    /**
     * {@link com.melnodor.sb.expr.AggregateExpr} and {@link com.melnodor.sb.expr.CExpr} for inet_ntoa(someNumber)
     *
     */
    public static class InetNtoa extends AbstractAggregateExprs.CFunction {

        /**
         * The argument type is checked while the expression is built: anything that cannot be
         * coerced to long is rejected with an ExprException at this location.
         */
        public InetNtoa(Location loc, AggregateExpr addrN) throws ExprException {
            super(loc, CType.STRING, addrN);
            if (!Coercer.canCoerce(addrN.getType(), CType.LONG))
                throw new ExprException(loc, "inet_ntoa can only take arguments of type long");
        }

        @Override
        public String getFunctionName() {
            return "inet_ntoa";
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }

        @Override 
        protected CValue calculateImpl(GenerationContext genCtxt) {
            // The result variable is declared before the null handling so that both the null path
            // and the formatting path assign to it.
            final CVarDecl ret = new CVarDecl(getLocation(), getType()).addTo(genCtxt);
            final CValue argValue = getOnlyChild().calculate(genCtxt);
            // Any argument is first coerced to a long value; the check for int inputs below looks
            // at the type before coercion.
            final CValue longValue = CType.LONG.coerceFrom(argValue);
            // Emits the null branch, which sets ret to null, and returns the context for the
            // non-null case, where the rest of the code is placed.
            final GenerationContext nonNullCtxt = ExprUtil.genHandleNullCase(genCtxt, longValue.nullExpr(), ret);

            // A local long copy is made so that the negative-int adjustment can reassign it
            // without touching the argument's value.
            CG.VarDecl num = new CG.VarDecl(CG.Type.LONG, null, CType.LONG.value(longValue));
            nonNullCtxt.add(num);

            // Only int-typed inputs get the adjustment, adding 2^32 to negative values so they
            // read as unsigned 32-bit addresses: -1 becomes 4294967295. Long inputs are passed
            // through as given.
            if (argValue.getType() instanceof CIntType) {
                CG.If ifInvalidArg = new CG.If().addTo(nonNullCtxt);
                GenerationContext ifNegativeCtxt = null;
                ifNegativeCtxt = nonNullCtxt.push(ifInvalidArg.addCondition(CG.Op.LT_0(num)));
                ifNegativeCtxt.add(num.assign(                        
                        CG.Op.ADD(CG.literal(MAX_ADDR_NUMBER), num)));
            }

            CG.Expr methodExpr = 
                CG.staticCall(StrUtil.class, "inetNtoA", num);

            ret.assignFrom(nonNullCtxt, StrGen.toCV(methodExpr));
            return ret;
        }


        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new InetNtoa(getLocation(), children.get(0));
        }
    }

    /**
     * {@link com.melnodor.sb.expr.AggregateExpr} and {@link com.melnodor.sb.expr.CExpr} for inet_aton("xx.xx.xx.xx")
     * Returns the integer value of the string representation of an IP
     */
    public static class InetAton extends AbstractAggregateExprs.CFunction {

        /**
         * Rejects, at build time, any argument that cannot be coerced to STRING.
         */
        public InetAton(Location loc, AggregateExpr string) throws ExprException {
            super(loc, CType.LONG, string);
            if (!Coercer.canCoerce(string.getType(), CType.STRING))
                throw new ExprException(loc, "InetAton can't take any argument other than a string");
        }

        @Override
        public String getFunctionName() {
            return "inet_aton";
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }

        @Override 
        protected CValue calculateImpl(GenerationContext genCtxt) {
            // The LONG result is declared up front and is set to null when the input string is
            // null.
            final CVarDecl ret = new CVarDecl(getLocation(), CType.LONG).addTo(genCtxt);
            final CValue strVal = getOnlyChild().calculate(genCtxt);
            // Null input gives a null result; the conversion call is emitted only in the non-null
            // context.
            final GenerationContext nonNullCtxt = ExprUtil.genHandleNullCase(genCtxt, strVal.nullExpr(), ret);
            
            CG.Expr methodExpr = 
                CG.staticCall(StrUtil.class, "inetAtoN", StrGen.toCG(strVal));

            // StrUtil.inetAtoN's return value is wrapped as a LONG value and copied into the
            // result.
            ret.assignFrom(nonNullCtxt, CType.LONG.createValue(nonNullCtxt, methodExpr));
            return ret;
        }


        @Override
        public InetAton copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new InetAton(getLocation(), children.get(0));
        }
    }


    /**
     * {@link com.melnodor.sb.expr.AggregateExpr} and {@link com.melnodor.sb.expr.CExpr} for substr(substr, start, len)
     */
    public static class SubstrFunction extends AbstractAggregateExprs.InstanceNamedCFunction {

        /** the default function name, used if none is explicitly specified in ctor */
        private static final String defaultFunctionName = "substr";

        /**
         * Two-argument form: substring from offset to the end of the string, named "substr".
         */
        public SubstrFunction(Location loc, AggregateExpr string, AggregateExpr offset) throws ExprException {
            this(defaultFunctionName, loc, string, offset);
        }

        public SubstrFunction(Location loc, AggregateExpr string, AggregateExpr offset, AggregateExpr length) throws ExprException {
            this(defaultFunctionName, loc, string, offset, length);
        }

        /**
         * Lets another node reuse substr under its own name so error messages report the outer
         * function, as StrResizeTruncFunction does.
         */
        public SubstrFunction(String functionName, Location loc, AggregateExpr string, AggregateExpr offset) throws ExprException {
            super(functionName, loc, CType.STRING, string, offset);
        }

        public SubstrFunction(String functionName, Location loc, AggregateExpr string, AggregateExpr offset, AggregateExpr length) throws ExprException {
            super(functionName, loc, CType.STRING, string, offset, length);
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            // A single result variable is shared by the null branch and the substring branch.
            final CVarDecl ret = new CVarDecl(getLocation(), getType()).addTo(genCtxt);
            CValue stringValue = getChild(0).calculate(genCtxt);

            final CValue offsetValue = getChild(1).calculate(genCtxt);
            CG.Expr offset = CType.INT.value(offsetValue);
            // The length is optional. When it is absent both lengthValue and length stay null, and
            // the end index later becomes the string's length.
            final CValue lengthValue = hasChild(2) ? getChild(2).calculate(genCtxt) : null;
            CG.Expr length = lengthValue == null ? null : CType.INT.value(lengthValue);

            // The result is null if any argument present is null; with three arguments the
            // length's null flag is included too.
            CG.Expr isNull = CG.Op.OR(stringValue.nullExpr(), offsetValue.nullExpr());
            if(lengthValue != null) {
                isNull = CG.Op.OR(isNull, lengthValue.nullExpr());
            }

            // Every check and the substring call below are emitted only on the non-null path, so
            // none of them sees a null argument.
            genCtxt = ExprUtil.genHandleNullCase(genCtxt, isNull, ret);

            // A negative start always throws an EvalException naming this node's function name,
            // whichever form is used.
            new CG.If().addTo(genCtxt)
                .addCondition(CG.Op.LT_0(offsetValue.toExternalExpression(genCtxt)))
                .add(new CG.Throw(EvalException.class,
                        CG.literal(MessageFormat.format("In function {0}: start argument cannot be less than 0", getFunctionName()))));
            // With a length given there are two more checks: a negative length, and start + length
            // beyond the string length. Example: substr("hello", 3, 3) gives 3 + 3 = 6 > 5 and
            // throws; substr("hello", 1, 3) passes.
            if(lengthValue != null) {
                new CG.If().addTo(genCtxt)
                    .addCondition(CG.Op.LT_0(length))
                    .add(new CG.Throw(EvalException.class,
                            CG.literal(MessageFormat.format("In function {0}: length argument cannot be less than 0", getFunctionName()))));
                new CG.If().addTo(genCtxt)
                    .addCondition(CG.Op.GT(CG.Op.ADD(offset, length), StrGen.length(stringValue)))
                    .add(new CG.Throw(EvalException.class,
                            new CG.FormatExpr("In function {0}: length argument ({1}) plus start argument ({2}) cannot exceed the string length ({3,number,#})",
                                    CG.literal(getFunctionName()),
                                    lengthValue.stringExpr(genCtxt),
                                    offsetValue.stringExpr(genCtxt),
                                    new CG.New(Integer.class, StrGen.length(stringValue)))));
                // From here on "length" holds the end index, not a count. substr("hello", 1, 3)
                // becomes substring(1, 4), which is "ell".
                length = CG.Op.ADD(offset, length);
            } else {
                // Without a length only the start is checked against the string length. A start
                // equal to the length is allowed and gives "", e.g. substr("abc", 3).
                new CG.If().addTo(genCtxt)
                    .addCondition(CG.Op.GT(offsetValue.toExternalExpression(genCtxt), StrGen.length(stringValue)))
                    .add(new CG.Throw(EvalException.class,
                            new CG.FormatExpr("In function {0}: start argument ({1}) cannot exceed the string length ({2,number,#})",
                                    CG.literal(getFunctionName()),
                                    offsetValue.stringExpr(genCtxt),
                                    new CG.New(Integer.class, StrGen.length(stringValue)))));
                // With no length argument the end index is the full string length, so the
                // substring runs to the end.
                length = StrGen.length(stringValue);
            }
            // StrGen.substring takes a start and an end index, which is why the length was turned
            // into an end index above.
            ret.assignFrom(genCtxt, StrGen.substring(stringValue, offset, length));
            return ret;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            // Arity picks the constructor. The default name "substr" is used, so a copy of a node
            // built under another function name reports "substr" in its messages.
            if(children.size() == 2)
                return new SubstrFunction(getLocation(), children.get(0), children.get(1));
            else if(children.size() == 3)
                return new SubstrFunction(getLocation(), children.get(0), children.get(1), children.get(2));
            else
                throw new RuntimeException("wrong number of args");
        }
    }

    /**
     * Emits a guard that throws an EvalException with the given function name when the length is
     * negative. Callers must place it only where the length is known to be non-null, since it
     * reads the value directly.
     */
    private static void checkLength(GenerationContext genCtxt, CValue lengthValue, String functionName) {
        new CG.If().addTo(genCtxt)
        .addCondition(CG.Op.LT_0(lengthValue.toExternalExpression(genCtxt)))
        .add(new CG.Throw(EvalException.class,
                CG.literal(MessageFormat.format("In function {0}: length argument cannot be less than 0", functionName))));
    }

    /**
     * Replace a sequence of characters in a string with
     * another sequence of characters
     *
     */
    public static class StrReplaceFunction extends AbstractAggregateExprs.InstanceNamedCFunction {

        /** the default function name, used if none is explicitly specified in ctor */
        private static final String defaultFunctionName = "replace";

        /**
         * Create a string replace function that uses the default name for
         * the function signature - "replace".
         *
         * @param loc the location in the metadata source from where this
         *  function was defined.
         * @param string the String on whose data this function will operate
         * @param replacePattern the pattern to search for
         * @param replaceString the string to replace the search patter with
         * @throws ExprException
         */
        public StrReplaceFunction(Location loc,
                                  AggregateExpr string,
                                  AggregateExpr replacePattern,
                                  AggregateExpr replaceString) throws ExprException
        {
            // Delegates with the default name "replace"; the second constructor lets other
            // functions reuse this node under their own name.
            this(defaultFunctionName, loc, string, replacePattern, replaceString);
        }

        /**
         * Create a string replace function that uses a special name for the
         * function signature.
         *
         * @param functionName a specific name to be associated with this function
         * @param loc the location in the metadata source from where this
         *  function was defined.
         * @param string the String on whose data this function will operate
         * @param replacePattern the pattern to search for
         * @param replaceString the string to replace the search patter with
         * @throws ExprException
         */
        public StrReplaceFunction(String functionName,
                                  Location loc,
                                  AggregateExpr string,
                                  AggregateExpr replacePattern,
                                  AggregateExpr replaceString) throws ExprException
        {
            super(functionName, loc, CType.STRING, string, replacePattern, replaceString);
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }

        @Override
        public CValue calculateImpl(GenerationContext genCtxt) {

            // The result is declared before the null check so both branches assign to it.
            CVarDecl ret = new CVarDecl(getLocation(), getType()).addTo(genCtxt);

            CValue stringValue = getChild(0).calculate(genCtxt);
            CValue replacePattern = getChild(1).calculate(genCtxt);
            CValue replaceString = getChild (2).calculate(genCtxt);


            // The result is null when the string, the pattern or the replacement is null, and the
            // null branch is emitted as ifNull's first condition.
            CG.Expr isNull =
                CG.Op.OR(stringValue.nullExpr(), replacePattern.nullExpr());
            isNull = CG.Op.OR(isNull, replaceString.nullExpr());
            CG.If ifNull = new CG.If().addTo(genCtxt);
            ret.setNull(ifNull.addCondition(isNull));
            // The replace call is emitted in the else block, so it only runs when all three
            // arguments are non-null.
            genCtxt = genCtxt.push(ifNull.elseBlock);

            // Emits a call to replace on the string value with the pattern and replacement. For
            // java.lang.String that is a literal, replace-all operation, e.g. replace("a.b.c",
            // ".", "-") gives "a-b-c"; no regex is involved.
            CG.Expr expr = StrGen.toCG(stringValue);
            CG.MethodCall methodCall =
                expr.call(
                        "replace",
                        StrGen.toCG(replacePattern),
                        StrGen.toCG(replaceString)
                        );
            ret.assignFrom(genCtxt, getType(), methodCall);
            return ret;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            // Only three children are accepted. A copy always uses the default name, even when the
            // original was built with a custom one.
            if (children.size() == 3) {
                return new StrReplaceFunction(getLocation(), children.get(0), children.get(1), children.get(2));
            }
            else {
                throw new RuntimeException("Wrong number of argument in string replace, expected 3 got "+children.size());
            }
        }

    }

    /**
     * Take the passed input string, and set the passed tuple by
     * matching it with the passed regex. Tuple fields without a
     * matching captured group are left unset.
     *
     */
    public static class RegexTuple extends COp {

        /**
         * Called from generated code. It compiles the regex through the SBPattern cache with flags
         * 0, requires a full match of the input, and then for each schema field looks for a named
         * group of the same name. The captured strings are put into a JSON object of field name to
         * text, which is loaded into the tuple loosely. Fields whose group is absent or did not
         * participate are left unset.
         */
        public static void setTupleByRegex(Tuple tuple, String regex, String input) throws StreamBaseException {

            try {
                SBPattern pattern = new SBPattern(regex, 0);
                Schema schema = tuple.getSchema();
                // The pattern is compiled before the schema is read, so an invalid regex throws
                // before any tuple work starts.
                Matcher matcher = pattern.matcher(input);

                // matches() needs the whole input to match, not just a part of it; a partial match
                // counts as no match and leaves the tuple untouched.
                if (matcher.matches()) {
                    StringBuilder json = new StringBuilder();
                    json.append("{");
                    // The separator is empty before the first pair and ", " after it, so the JSON
                    // never gets a leading comma, and no fields captured gives "{}".
                    String sep = "";

                    for (Schema.Field field : schema.getFields()) {
                        try {
                            // Matcher.group(String) throws IllegalArgumentException when the
                            // pattern has no group of that name, and returns null when the group
                            // exists but did not take part in the match.
                            String captured = matcher.group(field.getName());

                            // Only non-null captures are written, so an optional group that did
                            // not match leaves its field out of the JSON and the field stays
                            // unset.
                            if (captured != null) {
                                json.append(sep);
                                sep = ", ";
                                json.append(Util.quote(field.getName()));
                                json.append(":");
                                json.append(Util.quote(captured));
                            }
                        }

                        catch (IllegalArgumentException e) {
                            Msg.notice("No captured group for {0} in reg {1}",
                                       Util.quote(field.getName()), Util.quote(regex));

                        }
                    }
                    json.append("}");

                    try {
                        // The loose JSON setter converts each captured string into the field's
                        // type. A failure is logged as a notice and not rethrown, so
                        // setTupleByRegex returns normally.
                        TupleJSONUtil.setTupleFromJSONLoose(tuple, json.toString());
                    }
                    catch (StreamBaseException e) {
                        Msg.notice(e.getMessage());
                    }
                }
                else {
                    // When the input does not match, only a notice is logged and the tuple is
                    // returned to the caller as it was created.
                    Msg.notice("Input {0} does not match {1}", Util.quote(input), Util.quote(regex));

                }
            }
            catch (EvalException e) {
                // An invalid regex is logged with its text and then rethrown, so the caller still
                // sees the EvalException from SBPattern's constructor.
                Msg.notice("Invalid regex: {0}", regex);
                throw(e);
            }

        }


        @Override
        public String getFunctionName() {
            return "regextuple";
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt,
                AggregateExpr[] args) throws ExprException {
            // The node's type is copied from the first argument. That argument is never evaluated;
            // only its tuple type is used to choose the schema of the result.
            return new CopBasedCExpr(loc, ctxt, args[0].getType(), args) {
                @Override
                protected CValue calculateImpl(GenerationContext genCtxt) {
                    // Regex (child 1) and input (child 2) are coerced to STRING before evaluation,
                    // though score only accepts arguments that are already STRING.
                    CValue regexStr = Coercer.coerce(getChild(1), CType.STRING).calculate(genCtxt);
                    CValue inputStr = Coercer.coerce(getChild(2), CType.STRING).calculate(genCtxt);

                    CTupleType tupleType = (CTupleType) getType();
                    CVarDecl retVal = new CVarDecl(tupleType);
                    retVal.addTo(genCtxt);

                    // A null regex or a null input gives a null tuple result, and the tuple is
                    // built only on the non-null path.
                    CG.Expr condition = CG.Op.OR(regexStr.nullExpr(), inputStr.nullExpr());
                    genCtxt = ExprUtil.genHandleNullCase(genCtxt, condition, retVal);

                    Schema schema = tupleType.getSchema();

                    // A new empty tuple is made from the schema literal on each evaluation, so
                    // results never share state between calls.
                    CG.VarDecl tupleExpr = new CG.VarDecl(Tuple.class, null, CG.literal(schema).call("createTuple"));
                    genCtxt.add(tupleExpr);

                    final CG.Expr inputStrExpr = StrGen.toCG(inputStr);

                    // Try block: fill the tuple through setTupleByRegex, then convert it into the
                    // result. If a StreamBaseException is caught, the result becomes null instead
                    // of propagating.
                    genCtxt = genCtxt.startTry();
                    genCtxt.add(new CG.StaticMethodCall(RegexTuple.class, "setTupleByRegex", tupleExpr,
                                                        StrGen.toCG(regexStr), inputStrExpr));
                    retVal.assignFrom(genCtxt, tupleType.fromExternalExpression(genCtxt, tupleExpr));
                    genCtxt = genCtxt.addCatch(new CG.VarDecl(StreamBaseException.class));
                    retVal.setNull(genCtxt);
                    genCtxt = genCtxt.endTry();

                    return retVal;
                }

                @Override
                public boolean isPurelyFunctional()  {
                    return true;
                }
            };
        }

        /**
         * Only accepts (tuple, string, string) with both strings exactly STRING, scoring 0.
         * Anything else scores Long.MAX_VALUE, so coercible types such as a non-STRING second
         * argument are not considered a match.
         */
        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll)  {
            if(args.length != 3)
                return Long.MAX_VALUE;
            if (!(args[0].getType() instanceof CTupleType)) {
                return Long.MAX_VALUE;
            }
            if (args[1].getType() == CType.STRING && args[2].getType() == CType.STRING) {
                return 0;
            }
            else {
                return Long.MAX_VALUE;
            }
        }
    }

    /**
     * CFunction RegexMatch 
     */
    public static class RegexMatch extends RegexMatchWithFlags {

        public RegexMatch(Location loc, AggregateExpr regex, AggregateExpr input) throws ExprException {
            // Flags 0 give case-sensitive matching; the subclass below differs only in its flags
            // and name.
            super(loc, regex, input, 0);
        }

        @Override
        public String getFunctionName() {
            return "regexmatch";
        }

        @Override
        public RegexMatchWithFlags copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            // Copies keep flags 0 because they are rebuilt through this class's constructor.
            return new RegexMatch(getLocation(), children.get(0), children.get(1));
        }
    }

    /**
     * CFunction RegexMatchIgnoreCase
     */
    public static class RegexMatchIgnoreCase extends RegexMatchWithFlags {

        public RegexMatchIgnoreCase(Location loc, AggregateExpr regex, AggregateExpr input) throws ExprException {
            // Pattern.CASE_INSENSITIVE makes regexmatch_ignorecase("ABC", "abc") true where
            // regexmatch gives false.
            super(loc, regex, input, Pattern.CASE_INSENSITIVE);
        }

        @Override
        public String getFunctionName() {
            return "regexmatch_ignorecase";
        }

        @Override
        public RegexMatchWithFlags copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new RegexMatchIgnoreCase(getLocation(), children.get(0), children.get(1));
        }
    }

    /**
     * CFunction RegexMatchWithFlags 
     */
    public static abstract class RegexMatchWithFlags<T extends RegexMatchWithFlags> extends AbstractAggregateExprs.CFunction {

        /**
         * Flags are used at run time when the regex is not a constant; a constant regex carries
         * its own copy in compileTimeRegex.
         */
        private final int flags;
        /**
         * Non-null only when the regex argument is a constant string. Building it in the
         * constructor means an invalid constant pattern fails with an ExprException while the
         * expression is built, not on first evaluation.
         */
        private final CompileTimeRegex compileTimeRegex;

        public RegexMatchWithFlags(Location loc, AggregateExpr regex, AggregateExpr input, int flags) throws ExprException {
            super(loc, CType.BOOL, regex, input); // Return value is a CBool
            this.flags = flags;
            this.compileTimeRegex = CompileTimeRegex.createIfConstant(loc, regex, flags);
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }

        @Override
        protected CValue calculateImpl(GenerationContext block) {

            CValue regexValue = getChild(0).calculate(block);
            CValue inputValue = getChild(1).calculate(block);
            // Declared BOOL and set to null when either the regex or the input is null.
            CVarDecl returnVal = new CVarDecl(getLocation(), CType.BOOL, (String)null);

            returnVal.addTo(block);
            CG.If ifStmt = new CG.If();
            ifStmt.addTo(block);
            CG.Block ifBlock = ifStmt.addCondition(
                    CG.Op.OR(inputValue.nullExpr(), regexValue.nullExpr()));
            returnVal.setNull(ifBlock);
            // The pattern and the match are emitted in the else block, so neither sees a null
            // argument.
            GenerationContext elseBlock = block.push(ifStmt.elseBlock);

            CG.Expr pattern;
            // Now handle the non-null case.
            if (compileTimeRegex != null) {
                // The reg is constant, so get the cached static pattern
                pattern = compileTimeRegex.getPattern(elseBlock);
            } else {
                // The reg is not constant, so create a local instance of SBPattern
                CG.Expr flagsExpr = CG.literal(this.flags);
                pattern = new CG.VarDecl(SBPattern.class, null,
                                         new CG.New(SBPattern.class, StrGen.toCG(regexValue), flagsExpr));
                elseBlock.add(pattern);
            }

            // SBPattern.matches tests the whole input, so regexmatch("a.c", "abc") is true but
            // regexmatch("b", "abc") is false.
            returnVal.assignFrom(elseBlock,
                                 new CBoolValue(getLocation(), pattern.call("matches", inputValue.componentRefs())));

            return returnVal;
        }
    }

    /**
     * Wrapper around java.util.regex.Pattern that generated code creates and calls. Construction
     * goes through a process-wide cache, so equal (pattern, flags) pairs share one compiled
     * Pattern.
     */
    public static class SBPattern {
        Pattern pattern;
        
        /**
         * Keyed by pattern text plus flags, so the same regex with CASE_INSENSITIVE or LITERAL is
         * cached separately. Entries are only added, never removed, and the map is synchronized
         * for use from several threads.
         */
        private static Map<Pair<String, Integer>, Pattern> cache =
            Collections.synchronizedMap(new HashMap<Pair<String, Integer>, Pattern>());

        /**
         * Used by CompileTimeRegex.getPattern. Any EvalException is rethrown as a RuntimeException
         * rather than EvalException; the pattern was already compiled once while CompileTimeRegex
         * was built.
         */
        public static SBPattern compileSafeSBPattern(String pattern, int flags) {
            try {
                return new SBPattern(pattern, flags);
            }
            catch (EvalException e) {
                throw new RuntimeException(e);
            }
        }

        public SBPattern(String pattern, int flags) throws EvalException {
            // The lookup and the insert are separate calls, so two threads that miss together may
            // both compile the same key; the later put simply replaces an equal entry.
            Pair<String, Integer> pair = new Pair<String, Integer>(pattern, flags);
            this.pattern = cache.get(pair);
            if (this.pattern == null) {
                try {
                    this.pattern = smso.compilePattern(pattern, flags);
                    cache.put(pair, this.pattern);
                }
                catch (PatternSyntaxException e) {
                    // A syntax error becomes an EvalException holding the pattern text; nothing is
                    // cached for it, so the next attempt tries to compile again.
                    throw new EvalException(Msg.format("Invalid regular expression: {0}", pattern));
                }
            }
            else {
                Msg.debug("found pattern in cache for regex {0} with flags {1}", Util.quote(pattern), flags);
            }
        }

        /**
         * Whole-string match, the same as Pattern.matcher(str).matches().
         */
        public boolean matches(String str) {
            Matcher m = pattern.matcher(str);
            return m.matches();
        }

        /**
         * Returns a fresh Matcher each time, so callers such as setTupleByRegex can run find or
         * group calls without sharing state.
         */
        public Matcher matcher(String str) {
            return pattern.matcher(str);
        }

        /**
         * The limit comes first because SplitOp's generated call puts the limit before the
         * string's components. Pattern.split rules apply: 0 drops trailing empty strings, a
         * negative limit keeps them, and a positive limit caps the number of pieces, e.g. "a,b,,"
         * with limit 0 gives [a, b].
         */
        public String[] split(int limit, String str) {
            return pattern.split(str, limit);
        }

        /**
         * A negative limit replaces every match, 0 returns the input unchanged, and a positive
         * limit replaces only the first limit matches, e.g. ("aaa", "a" to "b", 2) gives "bba".
         * The target goes through Matcher's replacement rules, so $ and \ refer to groups and
         * escapes.
         */
        public String regexReplace(String value, String target, int limit, boolean limitNull) throws EvalException {
            Matcher m = pattern.matcher(value);
            if (limit < 0) {
                return m.replaceAll(target);
            } else if (limit == 0) {
                return value;
            } else {
                // Capacity starts at the input length, and the buffer grows if more is needed.
                StringBuffer sb = new StringBuffer(value.length());

                while ((limit > 0) && m.find()) {
                    m.appendReplacement(sb, target);
                    limit--;
                }
                // Copies the text after the last replaced match, so a limit smaller than the
                // number of matches keeps the remaining matches unchanged.
                m.appendTail(sb);
                return sb.toString();
            }
        }
    }
    
    /**
     * An object for holding regex information, including the regex pattern (which must be a constant)
     * and flags.
     */
    public static class CompileTimeRegex {
        /**
         * Pattern text read from the constant at build time; used here only to check that it
         * compiles.
         */
        private final String regexPattern;
        /**
         * The original constant expression, kept so the generated cached state can turn it into a
         * Java String.
         */
        private final CValue regexExpr;
        private final CG.Expr flagsExpr;

        /**
         * Returns an instance only when the regex node is itself a CStringValue constant;
         * otherwise null, which tells callers to compile at run time.
         */
        public static CompileTimeRegex createIfConstant(Location loc, AggregateExpr regex, int flags) throws ExprException {
            if (regex instanceof CStringValue)
                return new CompileTimeRegex(loc, (CStringValue)regex, flags);
            else
                return null;
        }
        
        public CompileTimeRegex(Location loc, CStringValue regex, int flags) throws ExprException {
            this.flagsExpr = CG.literal(flags);
            try {
                // Reading the constant's static value is not expected to fail for a CStringValue,
                // so an EvalException is wrapped in a RuntimeException instead of being declared.
                regexPattern = (String)regex.getStaticValue();
            } catch (EvalException e) {
                throw new RuntimeException(e);
            }
            this.regexExpr = regex;
            try {
                // Compiled only to check the syntax, and the Pattern is thrown away. A bad pattern
                // is reported as an ExprException at the source location.
                smso.compilePattern(regexPattern, flags);
            }
            catch (PatternSyntaxException e) {
                throw new ExprException(loc, MessageFormat.format("Invalid regular expression: {0}", regexPattern));
            }
        }

        public CG.Expr getPattern(GenerationContext genCtxt) {
            // Registers a call to compileSafeSBPattern with the regex and flags as literals in the
            // context's cached state, and returns the expression generated code uses to reach that
            // shared SBPattern.
            return genCtxt.addCachedState(SBPattern.class,
                    CG.staticCall(
                            SBPattern.class, "compileSafeSBPattern",
                            CType.STRING.toExternalExpression(regexExpr, genCtxt),
                            flagsExpr));
        }
    }

    /**
     * Operator for format(pattern, args...). Every argument is turned into a Java value by type
     * through the formatter registry, and the values are combined by a CG.MsgFormat expression.
     */
    public static class MsgFormatOp extends COp {

        @Override
        protected String getFunctionName() {
            return "format";
        }

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll)  {
            // At least one argument is needed. The score only rates how well the first argument
            // coerces to STRING; the remaining arguments are not checked.
            if(args.length < 1) return Long.MAX_VALUE;
            return Coercer.rateCoercion(args[0].getType(), CType.STRING);
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt,
                AggregateExpr[] args) throws ExprException {
            // All arguments, the pattern included, become children of a STRING-typed function
            // node.
            return new AbstractAggregateExprs.CFunction(loc, CType.STRING, args) {
                @Override
                public String getFunctionName() {
                    return MsgFormatOp.this.getFunctionName();
                }

                @Override
                protected CValue calculateImpl(GenerationContext genCtxt) {
                    CG.Expr[] exprs = new CG.Expr[getChildCount()];
                    for(int i = 0; i < getChildCount(); ++i) {
                        CValue v = getChild(i).calculate(genCtxt);
                        // A primitive argument goes into a variable of its Java object class, set
                        // to null first and assigned only when the value is non-null, so a null
                        // argument reaches the formatter as null rather than as a default value.
                        if(v.getType() instanceof CPrimitiveType) {
                            // For a simple type, use guarded string coercion.
                            // If the value is null, just put a null marker
                            CG.VarDecl expr = new CG.VarDecl(v.getType().getJavaObjectClass(), null, CG.Null);
                            genCtxt.add(expr);
                            genCtxt = genCtxt.startIf(new CG.Op.Not(v.nullExpr()));
                            genCtxt.add(expr.assign(
                                    formatterRegistry.get(v.getType()).toExpr(v, genCtxt)));
                            genCtxt = genCtxt.endIf();
                            exprs[i] = expr;
                        } else {
                            // A non-primitive whose type has no DataType is rendered as the
                            // literal text "null" instead of asking the registry, which has
                            // entries only by DataType.
                            if(v.getType().getDataType() == null) {
                                exprs[i] = CG.literal("null"); // Avoid some extra NPEs
                            } else {
                                exprs[i] = formatterRegistry.get(v.getType()).toExpr(v, genCtxt);
                            }
                        }
                    }
                    CG.VarDecl str = new CG.VarDecl(String.class, null);
                    genCtxt.add(str);
                    CG.Try tryBlock = new CG.Try();
                    genCtxt.add(tryBlock);
                    // An IllegalArgumentException raised while formatting, such as one from a
                    // malformed pattern, surfaces as an EvalException.
                    tryBlock.promoteException(IllegalArgumentException.class, EvalException.class);
                    tryBlock.block.add(
                            str.assign(new CG.MsgFormat(exprs)));
                    // The formatted string is wrapped back into a STRING value for the caller.
                    return CType.STRING.fromStringExpression(genCtxt, str);
                }

                @Override
                public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
                    // Copies go back through instantiate with the original ExprContext, so the
                    // copy is built exactly like the first node.
                    return MsgFormatOp.this.instantiate(getLocation(), ctxt, children.toArray(new AggregateExpr[0]));
                }
            };
        }
    }

    public static class SplitOp extends COp {

        private final int flags;
        private final String name;

        /**
         * regexBased false sets Pattern.LITERAL, so the delimiter is matched as plain text: "a.b"
         * split on "." gives [a, b], while a regex-based split on "." would treat the dot as any
         * character.
         */
        public SplitOp(String name, boolean regexBased) {
            this.name = name;
            this.flags = regexBased ? 0 : Pattern.LITERAL;
        }

        @Override
        protected String getFunctionName() {
            return name;
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            // A constant delimiter is checked and compiled once here with the same flags that are
            // used at run time.
            CompileTimeRegex compileTimeRegex = CompileTimeRegex.createIfConstant(loc, args[1], this.flags);
            return new CopBasedCExpr(loc, ctxt, CListType.forType(CType.STRING), args) {
                @Override
                protected CValue calculateImpl(GenerationContext genCtxt) {
                    AggregateExpr[] args = getChildrenArray();
                    // Arguments are coerced to (STRING, STRING) or (STRING, STRING, INT),
                    // depending on their count, before evaluation.
                    args = CTypedOp.coerce(args, SplitOp.this.getTypeSignature(args));
                    CValue stringValue = args[0].calculate(genCtxt),
                           delimiterValue = args[1].calculate(genCtxt),
                           limitValue = args.length==3 ? args[2].calculate(genCtxt) : CValue.literal(0);
                    CVarDecl res = new CVarDecl(getType());
                    res.add(genCtxt);
                    // A null string, delimiter or limit makes the whole list null.
                    CG.Expr nullExpr = CG.Op.OR(stringValue.nullExpr(), delimiterValue.nullExpr());
                    nullExpr = CG.Op.OR(nullExpr, limitValue.nullExpr());
                    GenerationContext nonNullCtxt = ExprUtil.genHandleNullCase(genCtxt, nullExpr, res);

                    CG.Expr pattern;
                    if (compileTimeRegex != null) {
                        // The reg is constant, so get the cached static pattern
                        pattern = compileTimeRegex.getPattern(nonNullCtxt);
                    } else {
                        // The reg is not constant, so create a local instance of SBPattern
                        CG.Expr flagsExpr = CG.literal(SplitOp.this.flags);
                        pattern = new CG.VarDecl(SBPattern.class, null,
                                                 new CG.New(SBPattern.class, delimiterValue.stringExpr(nonNullCtxt), flagsExpr));
                        nonNullCtxt.add(pattern);
                    }

                    // Arguments are passed as (limit, string components) to match
                    // SBPattern.split(int, String).
                    CG.Expr splitCall = pattern.call("split", Util.concat(CType.INT.value(limitValue), stringValue.componentRefs()));
                    // Arrays.asList wraps the array, and it is then converted into the STRING list
                    // result; a failed conversion throws an EvalException.
                    CG.VarDecl strings = new CG.VarDecl(List.class, null, new CG.StaticMethodCall(Arrays.class, "asList", splitCall));
                    nonNullCtxt.add(strings);
                    CValue v = res.getType().fromJavaObject(nonNullCtxt, strings.ref(), EvalException.class);
                    res.assignFrom(nonNullCtxt, v);
                    return res;
                }

                @Override
                public boolean isPurelyFunctional() {
                    return true;
                }
            };
        }

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            // Two or three arguments are accepted; any other count scores Long.MAX_VALUE, and
            // getTypeSignature is only called for the accepted counts.
            if(args.length != 2 && args.length != 3) return Long.MAX_VALUE;
            return CTypedOp.score(args, getTypeSignature(args), canCoerceAll);
        }

        /**
         * Throws IllegalArgumentException for other counts; callers check the count first.
         */
        private CType[] getTypeSignature(TypedExpr[] args) {
            if(args.length == 2) {
                return Util.asArray(CType.STRING, CType.STRING);
            } else if(args.length == 3) {
                return Util.asArray(CType.STRING, CType.STRING, CType.INT);
            } else {
                throw new IllegalArgumentException();
            }
        }
    }


    /**
     * The int overload widens to long and delegates, so both give the same result.
     */
    @PureFunction
    public static String repeat(String base, int times) {
        return repeat(base, (long)times);
    }
    
    @PureFunction
    public static String repeat(String base, long times) {
        // A negative count gives null and 0 gives "". repeat("ab", 3) appends three times and
        // gives "ababab".
        if(times < 0L) return null;
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < times; ++i) {
            builder.append(base);
        }
        return builder.toString();
    }

    /**
     * Operator for regexreplace(string, pattern, replacement[, limit]), carried out at run time by
     * SBPattern.regexReplace.
     */
    public static class RegexReplaceOp extends COp {

        @Override
        protected String getFunctionName() {
            return "regexreplace";
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            // A constant pattern is compiled with flags 0 at instantiate time, so an invalid
            // literal regex is reported while the expression is built.
            final CompileTimeRegex compileTimeRegex = CompileTimeRegex.createIfConstant(loc, args[1], 0);
            return new CopBasedCExpr(loc, ctxt, CType.STRING, args) {

                @Override
                public boolean isPurelyFunctional() {
                    return true;
                }

                @Override
                public CValue calculateImpl(GenerationContext genCtxt) {
                    AggregateExpr[] args = getChildrenArray();
                    // Arguments are coerced to the signature for their count (three strings,
                    // optionally followed by an INT limit).
                    args = CTypedOp.coerce(args, RegexReplaceOp.this.getTypeSignature(args));
                    CValue stringValue = args[0].calculate(genCtxt);
                    CValue patternValue = args[1].calculate(genCtxt);
                    CValue replacement = args[2].calculate(genCtxt);

                    // Null if the string, pattern or replacement is null; with four arguments a
                    // null limit also gives null.
                    CG.Expr nullExpr = CG.Op.OR(stringValue.nullExpr(), patternValue.nullExpr());
                    nullExpr = CG.Op.OR(nullExpr, replacement.nullExpr());

                    CValue limit;
                    if(args.length == 4) {
                        limit = args[3].calculate(genCtxt);
                        nullExpr= CG.Op.OR(nullExpr, limit.nullExpr());
                    } else {
                        // Without a limit the literal -1 is used, which makes regexReplace replace
                        // every match.
                        limit = CValue.literal(-1);
                    }

                    CVarDecl res = new CVarDecl(getType());
                    res.add(genCtxt);
                    // The pattern and the replacement call are emitted only in the non-null
                    // context.
                    GenerationContext nonNullCtxt = ExprUtil.genHandleNullCase(genCtxt, nullExpr, res);


                    CG.Expr pattern;
                    if (compileTimeRegex != null) {
                        // The reg is constant, so get the cached static pattern
                        pattern = compileTimeRegex.getPattern(nonNullCtxt);
                    } else {
                        // The reg is not constant, so create a local instance of SBPattern
                        pattern = new CG.VarDecl(SBPattern.class, null,
                                                 new CG.New(SBPattern.class, StrGen.toCG(patternValue), CG.literal(0)));
                        nonNullCtxt.add(pattern);
                    }

                    // The arguments are ordered string, replacement, limit; the limit's components
                    // fill regexReplace's int limit and boolean limitNull parameters.
                    CG.Expr[] replaceArgs = Util.concat(stringValue.componentRefs(), replacement.componentRefs());
                    replaceArgs = Util.concat(replaceArgs, limit.componentRefs());
                    CG.Expr replaceCall = pattern.call("regexReplace", replaceArgs);
                    CG.VarDecl string = new CG.VarDecl(String.class, null, replaceCall);
                    nonNullCtxt.add(string);
                    // The returned Java String is converted into the STRING result; a failed
                    // conversion throws an EvalException.
                    CValue v = res.getType().fromJavaObject(nonNullCtxt, string.ref(), EvalException.class);
                    res.assignFrom(nonNullCtxt, v);
                    return res;

                }
            };
        }

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            // Three or four arguments are accepted; other counts score Long.MAX_VALUE before
            // getTypeSignature could throw.
            if(args.length != 3 && args.length != 4) return Long.MAX_VALUE;
            return CTypedOp.score(args, getTypeSignature(args), canCoerceAll);
        }

        private CType[] getTypeSignature(TypedExpr[] args) {
            if(args.length == 3) {
                return new CType[]{CType.STRING, CType.STRING, CType.STRING};
            } else if(args.length == 4) {
                return new CType[]{CType.STRING, CType.STRING, CType.STRING, CType.INT};
            } else {
                throw new IllegalArgumentException();
            }
        }
    }


    /**
     * Default rendering for format(): the argument's string expression from stringExpr.
     */
    private static class FormatterRegistry implements DataType.Registry.Functor {
        public CG.Expr toExpr(CValue v, GenerationContext genCtxt) {
            return v.stringExpr(genCtxt);
        }
    }
    private static final CType.Registry<FormatterRegistry> formatterRegistry =
        new CType.Registry<FormatterRegistry>("FormatterRegistry");
    static {
        // INT, LONG and DOUBLE are handled by a separate entry that passes toExternalListElement
        // instead of a string expression.
        EnumSet<DataType> nonDefault = EnumSet.of(DataType.INT, DataType.LONG, DataType.DOUBLE);
        // The complement of the three numeric types covers every other DataType, so together with
        // the next entry each DataType has exactly one formatter.
        formatterRegistry.register(EnumSet.complementOf(nonDefault), new FormatterRegistry());
        formatterRegistry.register(nonDefault, new FormatterRegistry() {
            @Override
            public CG.Expr toExpr(CValue v, GenerationContext genCtxt) {
                return v.toExternalListElement(genCtxt, EvalException.class);
            }
        });
        // Called after both entries are registered, to close the registry before any format() node
        // asks it for a formatter.
        formatterRegistry.finishedRegistering();
    }


    /**
     * Private, so no instance is ever created; the class only groups the nested function types and
     * static helpers.
     */
    private StringFunctions() {
        // Dummy container for functions
    }
}
