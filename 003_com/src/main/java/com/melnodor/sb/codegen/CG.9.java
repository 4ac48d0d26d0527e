package com.melnodor.sb.codegen;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.runtime.TableSchema;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.lang.annotation.Annotation;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

public final class CG {

	private static final long loadTime;

	public static final Expr Null;

	private static final AtomicLong uniqueTypeCounter;

	public static final Expr BOOL_TRUE;

	public static final Expr BOOL_FALSE;

	private static final Expr INT_M1;

	private static final Expr INT_0;

	private static final Expr INT_1;

	private static final Expr INT_2;

	private static final Expr INT_3;

	private static final Expr INT_4;

	private static final Expr INT_32;

	private static final Expr LONG_M1;
	private static final Expr LONG_0;

	private static final Expr LONG_FFFFFFFF;

	private static final Expr DOUBLE_0_0;

	private static final Expr EMPTY_SCHEMA;

	/** Default value expressions of primitive types. */
	static final Map<Type, Expr> m;

	public static final class Null extends Expr {

		public Null() {
			super(Type.NULL);
		}

		@Override
		protected Expr toType(Type type) {
			return this;
		}

		@Override
		public String toString() {
			return "null";
		}

		@Override
		public Java.Rvalue createRValue(OptimizationContext opCtxt) {
			return new Java.NullLiteral(location, "null");
		}

		@Override
		public void refactorStatement(RefactorContext context, Type expectedType, Expr ins, boolean isStatic) {

		}

	}

	public static class EnumRef extends Expr {

		public final Enum enumeration;

		public final Type containingType;

		public EnumRef(Enum enumeration) {
			this.enumeration = enumeration;
			containingType = Type.forClass(enumeration.getClass());
		}

		@Override
		public void refactorStatement(RefactorContext context, Type expectedType, Expr ins, boolean isStatic) {

		}

		@Override
		public Java.Rvalue createRValue(OptimizationContext opCtxt) {
			String[] subComp = containingType.getComponents(opCtxt);
			int length = subComp.length;
			// a numeric last component is an anonymous enum constant body class; refer to the enum itself
			if (containingType.getLastComponent().matches("\\d+")) {
				--length;
			}
			// The result has one slot more than the type components used, and the enum constant
			// name goes in that last slot.
			String[] components = new String[length + 1];
			System.arraycopy(subComp, 0, components, 0, length);
			components[length] = enumeration.name();
			return new Java.AmbiguousName(location, components);
		}

	}

	public static final class Throw extends Stmt {

		public final Expr expr;

		public Throw(Class clazz, String msg) {
			this(clazz, literal(msg));
		}

		public Throw(Class clazz, String format, Expr... exprs) {
			// The message is built at runtime with MessageFormat.format, with the argument
			// expressions boxed into an Object[].
			this(clazz, new StaticMethodCall(MessageFormat.class, "format", literal(format), new NewArray(Object[].class, exprs)));
		}

		public Throw(Class clazz, Expr... exprs) {
			this(new New(clazz, exprs));
		}

		public Throw(Expr expr) {
			this.expr = expr;
		}

		@Override
		public void refactorStatement(RefactorContext context, Type expectedType, Expr ins, boolean isStatic) {
			// Marks this node before descending, and skips an expression that is already
			// refactored, so a shared subtree is refactored only once.
			refactored();
			if (!expr.isRefactored()) {
				expr.refactorStatement(context, expectedType, ins, isStatic);
			}
		}

		@Override
		public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
			return new Java.ThrowStatement(location, expr.createRValue(opCtxt));
		}
	}

	public static class Literal extends Expr {

		private final Object value;

		/**
		 * Private, so every literal goes through the literal(...) factories and picks up the
		 * shared constants.
		 */
		private Literal(Type type, Object value) {
			super(type);
			assert type != null;
			this.value = value;
		}

		public Object getValue() {
			return value;
		}

		@Override
		public void refactorStatement(RefactorContext context, Type expectedType, Expr ins, boolean isStatic) {

		}

		/**
		 * The numeric accessors assume a Number value. A char or string literal fails with
		 * ClassCastException.
		 */
		public long longValue() {
			return ((Number) value).longValue();
		}

		public double doubleValue() {
			return ((Number) value).doubleValue();
		}

		public int intValue() {
			return ((Number) value).intValue();
		}

		@Override
		public String toString() {
			Type type = getType();
			String typeName = type != null ? type.toString() : "null";
			// Renders as [type, value], for example [long, 7]. A missing type prints as null.
			return new StringBuilder().append('[').append(typeName).append(',').append(' ').append(value).append(']').toString();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			if (obj instanceof Literal) {
				Literal other = (Literal) obj;
				return getType().equals(other.getType()) && value.equals(other.value);
			}
			return false;
		}

		@Override
		protected Expr negate() {
			// This checks identity, not value. Only the shared BOOL_TRUE instance negates to
			// BOOL_FALSE, and every other literal negates to BOOL_TRUE. literal(boolean) always
			// hands out the shared instances, which this relies on.
			return this == BOOL_TRUE ? BOOL_FALSE : BOOL_TRUE;
		}

		@Override
		public Java.Rvalue createRValue(OptimizationContext opCtxt) {
			return getType().createLiteralRValue(opCtxt, location, value);
		}

	}

	private static String objectToString(Object o) {
		// Keeps null as null rather than turning it into the string "null".
		return o == null ? (String) null : o.toString();
	}

	private static Map<Number, String> getFloatingPointValueReps() {
		Map<Number, String> map = new HashMap<Number, String>();
		// Double and Float keys are kept apart because a boxed Double never equals a boxed Float.
		// NaN still works as a key because the boxed equals compares bit patterns, so NaN equals
		// NaN here.
		map.put((double) Double.NaN, "NaN");
		map.put((double) Double.NEGATIVE_INFINITY, "NEGATIVE_INFINITY");
		map.put((double) Double.POSITIVE_INFINITY, "POSITIVE_INFINITY");
		map.put((float) Float.NaN, "NaN");
		map.put((float) Float.POSITIVE_INFINITY, "POSITIVE_INFINITY");
		map.put((float) Float.NEGATIVE_INFINITY, "NEGATIVE_INFINITY");
		map.get((double) Double.NaN);
		return Collections.unmodifiableMap(map);
	}

	public static class Break extends Stmt {

		public final String label;

		public Break() {
			this(null);
		}

		@Override
		public void refactorStatement(RefactorContext context, Type expectedType, Expr ins, boolean isStatic) {

		}

		public Break(String label) {
			// A null label produces an unlabeled break.
			this.label = label;
		}

		@Override
		public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
			return new Java.BreakStatement(location, label);
		}
	}

	public static class Continue extends Stmt {

		private final String label;

		public Continue() {
			this(null);
		}

		@Override
		public void refactorStatement(RefactorContext context, Type expectedType, Expr ins, boolean isStatic) {
		}

		public Continue(String label) {
			// A null label produces an unlabeled continue.
			this.label = label;
		}

		@Override
		public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
			return new Java.ContinueStatement(location, label);
		}

	}

	// Utility methods
	public static Stmt printlnToStderr(Expr value) {
		return new MethodCall(new FieldRef(Type.forClass(System.class), "err"), "println", value);
	}

	public static Stmt printlnToStderr(String label, Expr value) {
		// Op.ADD on a string literal becomes string concatenation in the generated code.
		return printlnToStderr(Op.ADD(literal(label), value));
	}

	public static Stmt println(Expr value) {
		return new MethodCall(new FieldRef(Type.forClass(System.class), "out"), "println", value);
	}

	public static Stmt msgWarn(Expr value) {
		return new StaticMethodCall(Msg.class, "warn", value);
	}

	public static Stmt msgDebug(String label, Expr value) {
		return msgDebug(Op.ADD(literal(label), value));
	}

	public static Stmt msgDebug(Expr value) {
		return new StaticMethodCall(Msg.class, "debug", value);
	}

	public static Stmt msgWarn(String label, Expr value) {
		return msgWarn(Op.ADD(literal(label), value));
	}

	public static Stmt msgWarn(String label) {
		return msgWarn(literal(label));
	}

	public static Stmt println(String label, Expr value) {
		return println(Op.ADD(literal(label), value));
	}

	public static Stmt println(String text) {
		return println(literal(text));
	}

	public static Stmt println() {
		return println(literal(""));
	}

	public static Try wrapInTryCatch(Stmt doSomething, Stmt handleExc, boolean withWarning) {
		return wrapInTryCatch(doSomething, handleExc, null, withWarning);
	}

	public static Try wrapInTryCatch(Stmt doSomething, Stmt handleExc, Class<?> rethrownExc, boolean withWarning) {
		// With no handler, the caught exception is passed as the single constructor argument of
		// rethrownExc, or of EvalException when that is null, and withWarning is ignored. With a
		// handler, the optional warning logs the message and the handler runs afterwards.
		Try tryBlock = new Try();
		tryBlock.block.add(doSomething);
		Try.CatchBlock catchBlock = tryBlock.addCatch(Exception.class, "exc");
		if (handleExc == null) {
			catchBlock.add(new Throw(rethrownExc == null ? EvalException.class : rethrownExc, catchBlock.getException()));
		} else {
			if (withWarning) {
				catchBlock.add(new StaticMethodCall(Msg.class, "warn", new MethodCall(catchBlock.getException(), "getMessage")));
			}
			catchBlock.add(handleExc);
		}
		return tryBlock;
	}

	public static Try wrapInTryCatchRethrow(Stmt doSomething, Stmt actionInCatchBlock, Stmt handleExc, boolean withWarning) {
		Try tryBlock = new Try();
		tryBlock.block.add(doSomething);
		Try.CatchBlock catchBlock = tryBlock.addCatch(Exception.class, "exc");
		if (handleExc == null) {
			// actionInCatchBlock runs first on both paths, before the rethrow or the warning and
			// handler.
			catchBlock.add(actionInCatchBlock);
			catchBlock.add(new Throw(EvalException.class, catchBlock.getException()));
		} else {
			catchBlock.add(actionInCatchBlock);
			if (withWarning) {
				catchBlock.add(new StaticMethodCall(Msg.class, "warn", new MethodCall(catchBlock.getException(), "getMessage")));
			}
			catchBlock.add(handleExc);
		}
		return tryBlock;
	}

	/**
	 * Each name becomes a no-argument call on the previous result. With no names, obj is returned
	 * unchanged.
	 */
	public static Expr chainMethodCalls(Expr obj, String... methods) {
		Expr cur = obj;
		for (String method : methods) {
			cur = new MethodCall(cur, method);
		}
		return cur;
	}

	public static Expr literal(boolean value) {
		return value ? BOOL_TRUE : BOOL_FALSE;
	}

	public static Expr literal(Enum value) {
		return new EnumRef(value);
	}

	public static Expr literal(double value) {
		// Double.compare treats -0.0 as less than 0.0, so negative zero gets its own literal and
		// keeps its sign. NaN is not shared either.
		if (Double.compare(value, 0.0) == 0) {
			return DOUBLE_0_0;
		}
		return new Literal(Type.DOUBLE, value);
	}

	public static Expr literal(long value) {
		if (value == -1L) {
			return LONG_M1;
		}
		if (value == 0) {
			return LONG_0;
		}
		// 0xffffffffL is 4294967295, the all-ones 32-bit mask held in a long.
		if (value == 0xffffffffL) {
			return LONG_FFFFFFFF;
		}
		return new Literal(Type.LONG, value);
	}

	public static Expr literal(int value) {
		// Frequent values reuse shared instances. Literal.equals compares type and value, so
		// shared and fresh literals with equal content are still equal.
		switch (value) {
		case -1:
			return INT_M1;
		case 0:
			return INT_0;
		case 1:
			return INT_1;
		case 2:
			return INT_2;
		case 3:
			return INT_3;
		case 4:
			return INT_4;
		case 32:
			return INT_32;
		default:
			return new Literal(Type.INT, value);
		}
	}

	public static Expr literal(byte value) {
		return new Literal(Type.BYTE, value);
	}

	public static Expr literal(char value) {
		return new Literal(Type.CHAR, value);
	}

	public static Expr literal(Class value) {
		return Type.forClass(value).toClassExpr();
	}

	/**
	 * A null string yields the shared null expression instead of a string literal.
	 */
	public static Expr literal(final CharSequence string) {

		if (string != null) {

			return new Expr(Type.STRING) {

				@Override
				public void refactorStatement(RefactorContext context, Type expectedType, Expr ins, boolean isStatic) {
				}

				@Override
				public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
					return opCtxt.getStringLiteral(location, processString("\"", string));
				}
			};
		}
		return Null;
	}

	public static String quote(CharSequence str) {
		return processString("\"", str);
	}

	/**
	 * Wraps str in del on both sides and escapes quotes, backslash and the common control
	 * characters, so the result is a valid Java literal. For example, a"b becomes "a\"b". Other
	 * characters, including non-ASCII, are copied unchanged. A null str throws rather than
	 * producing "null".
	 */
	static String processString(String del, CharSequence str) {
		if (str == null) {
			throw new NullPointerException("string to be quoted must not be null");
		}
		StringBuilder bd = new StringBuilder(del);
		int max = str.length();
		for (int n = 0; n < max; n++) {
			char ch = str.charAt(n);
			switch (ch) {
			case '"': {
				bd.append("\\\"");
				break;
			}
			case '\\': {
				bd.append("\\\\");
				break;
			}
			case '\b': {
				bd.append("\\b");
				break;
			}
			case '\f': {
				bd.append("\\f");
				break;
			}
			case '\n': {
				bd.append("\\n");
				break;
			}
			case '\r': {
				bd.append("\\r");
				break;
			}
			case '\t': {
				bd.append("\\t");
				break;
			}
			case '\'': {
				bd.append("\\'");
				break;
			}
			default: {
				bd.append(ch);
			}
			}

		}
		return bd.append(del).toString();
	}

	public static Expr literal(String[] strings) {
		if (strings != null) {
			Expr[] exprs = new Expr[strings.length];
			for (int i = 0; i < exprs.length; i++) {
				// A null element becomes a null literal inside the generated array.
				exprs[i] = literal(strings[i]);
			}
			return new NewArray(String[].class, exprs);
		}
		return Null;
	}

	public static Expr literalPathString(Path path) {
		// A null path becomes a null expression, not the text "null".
		return literal(path == null ? null : path.toString());
	}

	public static Expr literalPath(Path path) {
		if (path == null) {
			return Null;
		} else {
			return new New(Path.class, literal(path.toString()));
		}
	}

	@SuppressWarnings("unchecked")
	public static Expr literal(Collection<? extends Enum> enumSet) {

		Expr[] enumLiterals = new Expr[enumSet.size()];
		int i = 0;
		for (Enum e : enumSet) {
			enumLiterals[i++] = literal(e);
		}
		// Generates new HashSet(Arrays.asList(new Object[] {...})), so the runtime set is untyped.
		// The elements are emitted in the iteration order of enumSet.
		return new New(HashSet.class, new StaticMethodCall(Arrays.class, "asList", new NewArray(Object[].class, enumLiterals)));
	}

	public static Expr literal(Schema schema) {
		// Every schema with no fields shares one expression. Any other schema is turned into a
		// literal through the optimization context.
		return schema.getFieldCount() == 0 ? EMPTY_SCHEMA : new Expr() {

			@Override
			public void refactorStatement(RefactorContext context, Type expectedType, Expr ins, boolean isStatic) {
			}

			@Override
			public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
				return opCtxt.getSchemaLiteral(location, schema);
			}
		};
	}

	public static Expr literal(TableSchema tableSchema) {
		// The table schema travels as its XML text and is parsed again each time the generated
		// code evaluates this expression.
		return new StaticMethodCall(TableSchema.class, "fromXmlString", literal(tableSchema.toXmlString()));
	}

	public static Expr literal(CompleteDataType cdt) {
		// A CompleteDataType cannot be expressed directly, so it is wrapped in a one-field schema
		// literal and read back at runtime through getField(0).getCompleteDataType().
		return literal(new Schema("dummy", new Schema.Field("dummy", cdt))).call("getField", literal(0)).call("getCompleteDataType");
	}

	public static Expr literalWithMetaData(final Schema schema) {

		return new Expr() {

			@Override
			public void refactorStatement(RefactorContext context, Type expectedType, Expr ins, boolean isStatic) {
			}

			@Override
			public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
				return opCtxt.getSchemaLiteralWithMetaData(location, schema);
			}
		};
	}

	public static abstract class MsgCall extends StaticMethodCall {

		protected MsgCall(String method, Expr... exprs) {
			super(Msg.class, method, exprs);
		}

		@Override
		public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
			// At least one argument is required. Primitive arguments after the first are boxed so
			// they fit the Object[].
			assert exprs.length > 0;
			Java.Rvalue[] args;
			if (exprs.length > 1) {
				// first argument as is, the rest packed into an Object[]
				args = new Java.Rvalue[2];
				args[0] = exprs[0].createRValue(opCtxt);
				Expr[] remainder = new Expr[exprs.length - 1];
				System.arraycopy(exprs, 1, remainder, 0, remainder.length);
				args[1] = JaninoUtil.convertToInitializedArray(location, opCtxt, Type.OBJECT_ARRAY,
						JaninoUtil.wrapPrimitives(JaninoUtil.convertToRvalues(remainder, opCtxt), opCtxt));

			} else {

				args = new Java.Rvalue[1];
				args[0] = exprs[0].createRValue(opCtxt);
			}
			return new Java.MethodInvocation(location, new Java.AmbiguousName(location, Type.forClass(Msg.class).getComponents(opCtxt)),
					methodName, args);
		}

	}

	public static class MsgFormat extends MsgCall {

		public MsgFormat(Expr... expr) {
			super("format", expr);
		}

		public MsgFormat(String string, Expr... expr) {
			// The string becomes the first argument, so it arrives as the pattern and the
			// remaining expressions are packed as its parameters.
			this(Util.concat(literal(string), expr));
		}
	}

	public static class MsgDebug extends MsgCall {

		public MsgDebug(Expr... expr) {
			super("debug", expr);
		}

		public MsgDebug(String string) {
			this(literal(string));
		}
	}

	public static class MsgInfo extends MsgCall {

		public MsgInfo(Expr... expr) {
			super("info", expr);
		}

		public MsgInfo(String string) {
			this(literal(string));
		}
	}

	public static class MsgNotice extends MsgCall {

		public MsgNotice(Expr... expr) {
			super("notice", expr);
		}

		public MsgNotice(String string) {
			this(literal(string));
		}
	}

	public static class MsgWarn extends MsgCall {

		public MsgWarn(Expr... expr) {
			super("warn", expr);
		}

		public MsgWarn(String string) {
			this(literal(string));
		}
	}

	public static class MsgError extends MsgCall {

		public MsgError(Expr... expr) {
			super("error", expr);
		}

		public MsgError(String string) {
			this(literal(string));
		}
	}

	public static class ArrayCopy extends StaticMethodCall {

		public ArrayCopy(Expr src, Expr srcPos, Expr dest, Expr destPos, Expr length) {
			// Calls Util.arraycopy, not System.arraycopy.
			super(Util.class, "arraycopy", src, srcPos, dest, destPos, length);
		}
	}

	public static class Assert extends Stmt {

		public Expr expr;

		public Expr msg;

		public Assert(Expr expr, Expr msg) {
			this.expr = expr;
			this.msg = msg;
		}

		@Override
		public void refactorStatement(RefactorContext context, Type expectedType, Expr ins, boolean isStatic) {
			refactored();
			if (!expr.isRefactored()) {
				expr.refactorStatement(context, expectedType, ins, isStatic);
			}
		}

		public Assert(Expr expr) {
			this(expr, null);
		}

		@Override
		public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
			// Generated as an ordinary if (!expr) throw new RuntimeException(msg), so the check
			// runs whether or not JVM assertions are enabled.
			If ifForm = new If();
			Block b = ifForm.addCondition(Op.NOT(expr));
			b.add(new Throw(RuntimeException.class, msg));
			return ifForm.createBlockStatement(opCtxt);
		}
	}

	@Deprecated
	/** threadsafe but differs depending on order of execution */
	public static String unique(CharSequence base) {
		// Produces base_loadTime_n, for example foo_<loadTime>_0 and then foo_<loadTime>_1. The
		// counter is shared, so which call gets which suffix depends on call order.
		return base.toString() + '_' + loadTime + '_' + uniqueTypeCounter.getAndIncrement();
	}

	private CG() {
	}

	/**
	 * Primitives take their default from m. Every reference type defaults to the null expression.
	 */
	private static Expr getDefaultVallue(Type t) {
		if (t.isPrimitive()) {
			return m.get(t);
		}
		return Null;
	}

	private interface Annotateable {

		public void addAnnotation(Class<? extends Annotation> annotation);

		public List<Type> getAnnotations();
	}

	public interface VarsContainer {
		void refactorLocalVars(RefactorContext context);
	}

	public interface Refactorable {
		void refactor(RefactorContext context);

	}

	public interface Assignable {
		Stmt assign(Expr value);
	}

	public interface Breakable {
		boolean terminateThis(Stmt s);

		void markAtomic();

		public boolean isAtomic();

	}

	public interface StmtContainer {
		void add(Stmt stmt);

		void insertFirst(Stmt stmt);

		Collection<Stmt> getStatements();

		boolean isEmpty();

		void addComment(String comment);

		void accept(StatementContainerVisitor visitor);

		void refactorStatement(RefactorContext context, Type expectedType, Expr ins, boolean isStatic);
	}

	public interface StatementContainerVisitor {
		void visit(Stmt stmt);

		void reset();
	}

	public interface ClassPart {

		void addToDeclaration(Java.AbstractTypeDeclaration typeDecl, OptimizationContext opCtxt) throws CompileException;

	}

}
