/*
 * Builds a volume-weighted average price aggregate from expression-language strings, where the
 * state is a tuple of two doubles: the running sum of price times volume and the running sum of
 * volume, both starting at 0.0. Increment and decrement add or remove one row's share, merge adds
 * two states field by field, and the result divides the first sum by the second.
 */
package com.melnodor.sb.expr.op.analytics;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CDoubleValue;
import com.melnodor.sb.expr.CTupleValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.op.CStandardAggregates;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.List;

public class VWAPFunction extends CStandardAggregates.BasicAgg {
	/**
	 * The first argument is the price and the second the volume; in the expression strings below
	 * they appear as _arg and _arg1.
	 */
	public VWAPFunction(Location loc,AggregateExpr vwap,AggregateExpr volume) {
		this(loc,new AggregateExpr[] {vwap,volume});
	}
	
	private static final String PRICE_FLD = "price";
	private static final String VOLUME_FLD = "volume";

	private VWAPFunction(Location loc,AggregateExpr args[]) {
		super("vwap", loc, args,CType.DOUBLE, false);
	}

	@Override
	protected CValue getInitialStateImpl() {
		Schema sch = new Schema(
			null,
			new Schema.Field[] {
				new Schema.Field(PRICE_FLD,CompleteDataType.forDouble()),
				new Schema.Field(VOLUME_FLD,CompleteDataType.forDouble())
			}
		);
		return new CTupleValue(
			Location.NOWHERE, // no location
			CTupleType.forSchema(sch), // tupleType 
			new CValue[] { // fieldValues
				new CDoubleValue(Location.NOWHERE,0.0),
				new CDoubleValue(Location.NOWHERE,0.0)
			}
		);
	}

	/**
	 * Example: rows (price 10, volume 2) then (20, 3) give a price field of 20+60=80 and a volume
	 * field of 5, so the result is 16.
	 */
	@Override
	protected String getIncrExprImpl() {
		// handles null argument: in this case, the tuple is forwarded without changes
		return Msg.format(
			"if isnull({0}) OR isnull({0}1) then {1} " +
			" else tuple({1}.{2} + {0}*{0}1 as {2}, " +
			"            {1}.{3} + {0}1 as {3})",
			"_arg", "_state", PRICE_FLD, VOLUME_FLD
		);
	}


	/**
	 * Subtracting the same product and volume that incr added restores the earlier state, so a
	 * removed row must carry the values it had when added.
	 */
	@Override
	protected String getDecrExprImpl() {
		// handles null argument: in this case, the tuple is forwarded without changes
		return Msg.format(
				"if isnull({0}) OR isnull({0}1) then {1} " +
				" else tuple({1}.{2} - {0}*{0}1 as {2}, " +
				"            {1}.{3} - {0}1 as {3})",
				"_arg", "_state", PRICE_FLD, VOLUME_FLD
			);
		}
	
	/**
	 * Comparing the volume sum with zero makes an empty state, or one whose volumes cancel out,
	 * yield null instead of dividing.
	 */
	@Override
	protected String getResultExprImpl() {
		// handle division by zero: if volume is 0, we return NULL
		return Msg.format(
			"if {0}.{2}==0 then null else {0}.{1}/{0}.{2}",
			"_state", PRICE_FLD, VOLUME_FLD
		);
	}

	/**
	 * The zero tuple keeps the state non-null so that merge and the result expression can still
	 * read its fields.
	 */
	@Override
	protected String getAggStateExprImpl() {
		// output is tuple(sum(price*volume),sum(volume)),
		// or a tuple of zeros when there is nothing to sum
		return Msg.format(
			"if isnull(sum({0}*{0}1)) then tuple(0.0 as {1}, 0.0 as {2}) " +
			"else tuple(sum({0}*{0}1) as {1}, " +
			"sum(if isnull({0}) then null else {0}1) as {2})",
			"_arg", PRICE_FLD, VOLUME_FLD
		);
	}

	@Override
	protected String getMergeExprImpl() {
		return Msg.format(
			"tuple({0}.{2} + {1}.{2} as {2}, {0}.{3} + {1}.{3} as {3})",
			"_state1", "_state2", 
			PRICE_FLD, VOLUME_FLD
		);
	}

	@Override
	public AggregateExpr copyWithDifferentChildren(
		List<AggregateExpr> children) throws ExprException 
	{
		// Children come in constructor order: price, then volume.
		assert children.size() == 2;
		return new VWAPFunction(getLocation(),children.get(0), children.get(1));
	}
	
	@Override
	public boolean isPurelyFunctional() {
		return true;
	}
}
