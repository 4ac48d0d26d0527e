/*
 * Holds the singleton operator table that maps parser token codes to operator implementations:
 * arithmetic, unary, comparison, logical, conditional, membership, and timestamp and string
 * overloads. Several tokens carry more than one entry; token 38, for example, has concatenation,
 * numeric plus, unary plus and timestamp plus. The entry used is chosen by the argument types.
 * createChild builds tables that take this one as their parent.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprToken;
import com.melnodor.sb.expr.gen.ExprTokenTypes;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.TimestampOps;
import com.melnodor.sb.util.Location;

public class CStandardOps extends COpTable<ExprToken> implements ExprTokenTypes {

	/**
	 * One row per unary numeric type, each pairing TIMESTAMP with that numeric type, for
	 * timestamp-by-number operators.
	 */
	private static final CType[][] TIMESTAMP_NUMERIC;
	static {
		CType[][] noncommutative = UNARY_NUMERIC_TYPES;

		TIMESTAMP_NUMERIC = new CType[noncommutative.length][2];
		for (int i = 0; i < noncommutative.length; ++i) {
			TIMESTAMP_NUMERIC[i][0] = CType.TIMESTAMP;
			TIMESTAMP_NUMERIC[i][1] = noncommutative[i][0];
		}
	}
	
	/**
	 * Twice as many rows as TIMESTAMP_NUMERIC: the first half is (timestamp, number) and the
	 * second half is the same pairs swapped, so both argument orders match.
	 */
	private static final CType[][] TIMESTAMP_NUMERIC_COMMUTATIVE;
	static {
		CType[][] noncommutative = TIMESTAMP_NUMERIC;
		TIMESTAMP_NUMERIC_COMMUTATIVE = new CType[2 * noncommutative.length][2];
		for (int i = 0; i < noncommutative.length; ++i) {
			TIMESTAMP_NUMERIC_COMMUTATIVE[i][0] = noncommutative[i][0];
			TIMESTAMP_NUMERIC_COMMUTATIVE[i][1] = noncommutative[i][1];
			TIMESTAMP_NUMERIC_COMMUTATIVE[noncommutative.length + i][0] = noncommutative[i][1];
			TIMESTAMP_NUMERIC_COMMUTATIVE[noncommutative.length + i][1] = noncommutative[i][0];
		}
	}
	
	private static final CType[] BINARY_TIMESTAMP_TYPES = new CType[] { CType.TIMESTAMP, CType.TIMESTAMP};
	
	/**
	 * Declared after the static blocks, so both timestamp tables are already filled when the
	 * constructor registers them.
	 */
	private static final CStandardOps INSTANCE = new CStandardOps();
	
	public static final CStandardOps get() {
		return INSTANCE;
	}
	
	/**
	 * Child tables get no registrations of their own; they only link to the parent.
	 */
	private CStandardOps(COpTable<ExprToken> parent) {
		super(parent);
	}
	
	@Override
	protected COpTable<ExprToken> createChild() {
		return new CStandardOps(this);
	}
	
	private CStandardOps() {
		super("operator", "operand");
		
		// Concatenation is registered on the same token as numeric plus; argument types decide
		// between them.
		CBinaryExpr.Concat.addToOpTable(new ExprToken(38), this);
		add(38, CArithOp.Plus.class, BINARY_NUMERIC_TYPES);
		add(39, CArithOp.Minus.class, BINARY_NUMERIC_TYPES);
		// could be unary minus
		add(17, CArithOp.Times.class, BINARY_NUMERIC_TYPES);
		add(40, CArithOp.Div.class, BINARY_NUMERIC_TYPES);
		add(41, CArithOp.Mod.class, BINARY_NUMERIC_TYPES);
		add(38, CUnaryOp.Plus.class, UNARY_NUMERIC_TYPES);
		add(39, CUnaryOp.Minus.class, UNARY_NUMERIC_TYPES);
		add(44, CUnaryOp.Not.class, toUnaryArgTypes(CType.BOOL));
		// Each relational CRelOp is built for exactly two arguments, matching the count its
		// scoring checks.
		add(new ExprToken(32), CRelExpr.CNulSafeEqual.OP);
		add(new ExprToken(30), new CRelExpr.CRelOp("<internally generated op> eq", CRelExpr.Equal.class, 2));
		add(new ExprToken(29), new CRelExpr.CRelOp("<internally generated op> ne", CRelExpr.NotEqual.class, 2));
		add(new ExprToken(33), new CRelExpr.CRelOp("<internally generated op> lt", CRelExpr.LT.class, 2));
		add(new ExprToken(34), new CRelExpr.CRelOp("<internally generated op> le", CRelExpr.LE.class, 2));
		add(new ExprToken(35), new CRelExpr.CRelOp("<internally generated op> gt", CRelExpr.GT.class, 2));
		add(new ExprToken(36), new CRelExpr.CRelOp("<internally generated op> ge", CRelExpr.GE.class, 2));
		add(27, CLogicalOp.Or.class, toBinaryArgTypes(CType.BOOL));
		add(28, CLogicalOp.And.class, toBinaryArgTypes(CType.BOOL));
		add(new ExprToken(51), new CIfOp());
		// The "in" token has two entries, list membership and string containment, chosen by
		// whether the operands are (string, string).
		add(new ExprToken(14, "in"), new CAnyListOp.ContainsFlipFunc());
		add(new ExprToken(14, "in"), StringFunctions.InFunction.class, new CType[][] { { CType.STRING, CType.STRING } } );
		// Timestamp minus timestamp (and, below, plus) bypasses class lookup by overriding
		// instantiateExact to build the timestamp call op directly.
		add(new ExprToken(39), new CTypedOp("<internally generated op> minus", BINARY_TIMESTAMP_TYPES) {
			@Override
			public AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args)
					throws ExprException {
				return new TimestampAddendCallOp.TimestampMinusCallOp(loc, args);
			}
		});
		add(new ExprToken(38), new CTypedOp("<internally generated op> plus", BINARY_TIMESTAMP_TYPES) {
			@Override
			public AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args)
					throws ExprException {
				return new TimestampAddendCallOp.TimestampPlusCallOp(loc, args);
			}
		});
		// The commutative table lets both timestamp * number and number * timestamp resolve to
		// TimestampOps.times; the same token also gives string repetition for (string, int) or
		// (string, long).
		addMethodCallOp(new ExprToken(17), TimestampOps.class, "times", CType.TIMESTAMP, TIMESTAMP_NUMERIC_COMMUTATIVE);
		addMethodCallOp(new ExprToken(17), StringFunctions.class, "repeat", CType.STRING,
				new CType[][] {{ CType.STRING, CType.INT }, {CType.STRING, CType.LONG}});
		addMethodCallOp(new ExprToken(40), TimestampOps.class, "div", CType.TIMESTAMP, TIMESTAMP_NUMERIC);
		// Dividing a timestamp by a timestamp returns DOUBLE and is marked PURE, unlike timestamp
		// divided by a number, which returns TIMESTAMP.
		addMethodCallOp(new ExprToken(40), TimestampOps.class, "div", CType.DOUBLE,
				COpTable.Purity.PURE, BINARY_TIMESTAMP_TYPES);
		addMethodCallOp(new ExprToken(41), TimestampOps.class, "mod", CType.TIMESTAMP,
				COpTable.Purity.PURE, BINARY_TIMESTAMP_TYPES);
		// Unary minus on a timestamp maps to TimestampOps.negate.
		addMethodCallOp(new ExprToken(39), TimestampOps.class, "negate", CType.TIMESTAMP,
				toUnaryArgTypes(CType.TIMESTAMP));
	}
	
	/**
	 * Shorthand that wraps a bare token code in an ExprToken before registering.
	 */
	private void add(int key, Class<? extends AggregateExpr> opClass, CType[][] types) {
		add(new ExprToken(key), opClass, types);
	}

}
