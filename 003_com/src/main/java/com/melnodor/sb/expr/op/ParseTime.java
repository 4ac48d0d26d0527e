/*
 * Generates code that parses a string into a timestamp using a SimpleDateFormat pattern. A locale
 * is optional and is built from language, region and variant children. If the data or the format
 * is null, the result is null. Otherwise a formatter is built, parse is called on the data, and
 * the Date's milliseconds become a timestamp. A ParseException from parse is turned into an
 * EvalException. When the format, and the locale if one is given, are compile-time constants, the
 * formatter is held as cached state. Otherwise a new formatter is constructed on every evaluation.
 */
package com.melnodor.sb.expr.op;

import static com.melnodor.sb.codegen.CG.Null;
import static com.melnodor.sb.codegen.CG.wrapInTryCatch;
import static com.melnodor.sb.codegen.CG.Op.OR;

import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.If;
import com.melnodor.sb.codegen.CG.MethodCall;
import com.melnodor.sb.codegen.CG.New;
import com.melnodor.sb.codegen.CG.StaticMethodCall;
import com.melnodor.sb.codegen.CG.StmtContainer;
import com.melnodor.sb.codegen.CG.Throw;
import com.melnodor.sb.codegen.CG.Try;
import com.melnodor.sb.codegen.CG.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.TimestampOps;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * The children are ordered as data, format, then optionally language, region and variant. So the
 * child count is either 2 or 5.
 */
public class ParseTime extends AbstractAggregateExprs.CFunction {

	private static final boolean DEBUG = false;

	public ParseTime(Location loc, AggregateExpr data, AggregateExpr formatString) {
		super(loc, CType.TIMESTAMP, data, formatString);
	}

	public ParseTime(Location loc, AggregateExpr data, AggregateExpr formatString, AggregateExpr language, AggregateExpr region,
			AggregateExpr variant) {
		super(loc, CType.TIMESTAMP, data, formatString, language, region, variant);
	}

	@Override
	public String getFunctionName() {
		return "parse_time";
	}

	@Override
	public boolean isPurelyFunctional() {
		return true;
	}

	@Override
	protected CValue calculateImpl(GenerationContext block) {
		// The output is declared before any branch so that the null branch and the parse branch
		// both assign the same variable.
		CVarDecl out = new CVarDecl(getLocation(), getType()).add(block);
		CValue dataValue = getChild(0).calculate(block);
		CValue fmtValue = getChild(1).calculate(block);

		If ifstmt = new If().addTo(block);
		// If either input is null, the output is set to null. All later code goes into the else
		// block, so it runs only for non-null inputs.
		StmtContainer nullBlock = ifstmt.addCondition(OR(dataValue.nullExpr(), fmtValue.nullExpr()));
		out.setNull(nullBlock);
		block = block.push(ifstmt.elseBlock);

		VarDecl timeFormatDecl = null;

		// first, generate a format string decl.
		Expr fmtExpr = fmtValue.toExternalExpression(block);

		// next, generate a timeformat decl based on if we're using locales or not, and if locales...
		// whether they're static or not.
		if (fmtValue.isStaticallyEvaluatable()) {
			// More than two children means the locale form with five children.
			if (getChildCount() > 2) {
				// statically evaluate the locales.
				boolean localeConst[] = { false };
				// genLocale sets localeConst[0] to true only when all three locale parts are
				// statically evaluatable. This decides whether the formatter can also be cached.
				Expr localeDecl = genLocale(block, getChild(2), getChild(3), getChild(4), localeConst);
				// generate runtime error on null locale.
				if (localeDecl == null) {
					// genLocale returned null because a static locale part was null or failed to
					// evaluate. A warning is logged at code-generation time, and the generated
					// code sets the output to null and throws EvalException.
					timeFormatDecl = block.addVariable(SimpleDateFormat.class, "timeFormatDecl", Null);
					Msg.warn("Locale info is null");
					block = block.startIf(Null.isNull());
					out.setNull(block);
					block.add(new Throw(EvalException.class, "Locale info is null"));
					block = block.endIf();
				} else if (localeConst[0]) {
					// use a static decl, instantiated w/ the static vars, and cache gen'd so we only instantiate one.
					timeFormatDecl = block.addCachedState(SimpleDateFormat.class, new New(SimpleDateFormat.class, new Expr[] { fmtExpr, localeDecl }),
							true);
					block = block.startIf(timeFormatDecl.isNull());
					block.add(wrapInTryCatch(new New(SimpleDateFormat.class, new Expr[] { fmtExpr, localeDecl }), null, false));
					block = block.endIf();
				} else {
					// use a dynamic implementation, since the locale is only known at runtime.
					timeFormatDecl = block.addVariable(SimpleDateFormat.class, "timeFormatDecl", Null);
					// The locale is built at run time, so a new formatter is created on each
					// evaluation.
					block.add(wrapInTryCatch(timeFormatDecl.assign(new New(SimpleDateFormat.class, new Expr[] { fmtExpr, localeDecl })), null, false));
				}
			} else {
				// use a static decl, instantiated w/ the static vars, and cache gen'd so we only instantiate one.
				timeFormatDecl = block.addCachedState(SimpleDateFormat.class, new New(SimpleDateFormat.class, new Expr[] { fmtExpr }), true);
				block = block.startIf(timeFormatDecl.isNull());
				block.add(wrapInTryCatch(new New(SimpleDateFormat.class, new Expr[] { fmtExpr }), null, false));
				block = block.endIf();
			}
		} else {
			// The dynamic format is stored once in a local formatStr and reused as the constructor
			// argument.
			fmtExpr = block.addVariable(String.class, "formatStr", fmtValue.toExternalExpression(block));
			if (getChildCount() > 2) {
				// use a dynamic implementation, since we need runtime locales.
				Expr localeDecl = genLocale(block, getChild(2), getChild(3), getChild(4), new boolean[1]);
				// generate runtime error on null locale.
				if (localeDecl == null) {
					timeFormatDecl = block.addVariable(SimpleDateFormat.class, "timeFormatDecl", Null);
					Msg.warn("Locale info is null");
					block = block.startIf(Null.isNull());
					out.setNull(block);
					block.add(new Throw(EvalException.class, "Locale info is null"));
					block = block.endIf();
				} else {
					timeFormatDecl = block.addVariable(SimpleDateFormat.class, "timeFormatDecl", Null);
					block.add(wrapInTryCatch(timeFormatDecl.assign(new New(SimpleDateFormat.class, new Expr[] { fmtExpr, localeDecl })), null, false));
				}
			} else {
				// use a dynamic implementation, since the format string is only known at runtime.
				timeFormatDecl = block.addVariable(SimpleDateFormat.class, "timeFormatDecl", Null);
				block.add(wrapInTryCatch(timeFormatDecl.assign(new New(SimpleDateFormat.class, new Expr[] { fmtExpr })), null, false));
			}
		}

		// now that we have our timeFormat declaration, we can actually parse and put this resulting date into java
		Try parseTry = new Try();
		// For example, "1970-01-01" with pattern "yyyy-MM-dd" and a UTC default time zone gives a
		// Date with getTime 0. That value is then passed to Timestamp_msecs_absolute.
		MethodCall date = timeFormatDecl.call("parse", dataValue.toExternalExpression(block));
		MethodCall msecs = date.call("getTime");
		StaticMethodCall timestamp = new StaticMethodCall(TimestampOps.class, "Timestamp_msecs_absolute", msecs);
		// An unparseable data string raises ParseException inside the try block. That exception is
		// rethrown as EvalException.
		parseTry.promoteException(ParseException.class, EvalException.class);
		block.add(parseTry);
		out.assignFrom(parseTry.block, getType().fromMethodCallOpType(block.push(parseTry.block), timestamp));

		return out;
	}

	/**
	 * Evaluates the three locale children and returns an expression for a Locale built from them.
	 * It returns null only in the static case, when a part's static value is null or evaluating it
	 * throws.
	 */
	private static Expr genLocale(GenerationContext block, AggregateExpr langExpr, AggregateExpr regionExpr, AggregateExpr variantExpr,
			boolean[] localeConst) {
		CValue langValue = langExpr.calculate(block);
		CValue regionValue = regionExpr.calculate(block);
		CValue variantValue = variantExpr.calculate(block);

		Expr localeDecl;
		// The assignment inside the condition reports back to the caller, through localeConst,
		// whether all three parts are static.
		if (localeConst[0] = (langValue.isStaticallyEvaluatable() && regionValue.isStaticallyEvaluatable() && variantValue
				.isStaticallyEvaluatable())) {
			try {
				if (langValue.getStaticValue() == null || regionValue.getStaticValue() == null || variantValue.getStaticValue() == null)
					return null;
			} catch (ExprException e) {
				Msg.debug("error while statically eval locale", e);
				return null;
			} catch (EvalException e) {
				Msg.debug("error while statically eval locale", e);
				return null;
			}
			// All three parts are constants, so the Locale is kept as cached state rather than
			// rebuilt on each evaluation.
			localeDecl = block.addCachedState(Locale.class,
					new New(Locale.class, new Expr[] { langValue.toExternalExpression(block), regionValue.toExternalExpression(block),
							variantValue.toExternalExpression(block) }), false);
		} else {
			// When any part is dynamic, each part is bound to a local string and a fresh Locale is
			// built on every evaluation.
			localeDecl = block.addVariable(Locale.class, "localeDecl",
					new New(Locale.class, new Expr[] { block.addVariable(String.class, "language", langValue.toExternalExpression(block)), block
							.addVariable(String.class, "region", regionValue.toExternalExpression(block)), block.addVariable(
							String.class, "variant", variantValue.toExternalExpression(block)) }));
		}
		return localeDecl;
	}

	@Override
	public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
		// Keeps the same arity: two children rebuild the plain form. Any other count must be five,
		// which the assertion checks.
		if (children.size() == 2)
			return new ParseTime(getLocation(), children.get(0), children.get(1));

		assert (children.size() == 5) : "wrong arity, expecting 5 but got " + children.size();
		return new ParseTime(getLocation(), children.get(0), children.get(1), children.get(2), children.get(3), children.get(4));
	}

}
