/*
 * Computes a volume-weighted average price over two arguments, price then volume, as an aggregate
 * that can grow, shrink as rows leave a window, be built from a whole group and be merged. The
 * state is a tuple of two doubles: the price field holds the running sum of price times volume,
 * and the volume field holds the running sum of volume. For example, rows (10, 2) and (20, 3) give
 * the state (80, 5) and the result 16.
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
  private static final String PRICE_FLD = "price";
  private static final String VOLUME_FLD = "volume";

  public VWAPFunction(Location loc, AggregateExpr arg1, AggregateExpr arg2) {
    this(loc, new AggregateExpr[]{arg1, arg2});
  }

  private VWAPFunction(Location loc, AggregateExpr[] args) {
    super("vwap", loc, args, CType.DOUBLE, false);
  }

  @Override
  protected CValue getInitialStateImpl() {
    Schema schema = new Schema(null, 
                               new Schema.Field(PRICE_FLD, CompleteDataType.forDouble()),
                               new Schema.Field(VOLUME_FLD, CompleteDataType.forDouble()));
    return new CTupleValue(Location.NOWHERE, 
                           CTupleType.forSchema(schema),
                           new CValue[]{new CDoubleValue(Location.NOWHERE, 0.0),
                                        new CDoubleValue(Location.NOWHERE, 0.0)});
  }

  @Override
  protected String getIncrExprImpl() {
    // In these expression strings _arg and _arg1 are the two arguments. A row where either one is
    // null leaves the state unchanged, so the decrement subtracts exactly what this step added.
    return Msg.format("if isnull({0}) OR isnull({0}1) then {1} " +
                      " else tuple({1}.{2} + {0}*{0}1 as {2}, " +
                      "            {1}.{3} + {0}1 as {3})" , "_arg", "_state",
                      PRICE_FLD, VOLUME_FLD);
  }

  @Override
  protected String getDecrExprImpl() {
    return Msg.format("if isnull({0}) OR isnull({0}1) then {1} " +
                      " else tuple({1}.{2} - {0}*{0}1 as {2}, " +
                      "            {1}.{3} - {0}1 as {3})" , "_arg", "_state",
                      PRICE_FLD, VOLUME_FLD);
  }

  @Override
  protected String getResultExprImpl() {
    // A zero volume sum, as in the initial state, yields null rather than a division by zero.
    return Msg.format("if {0}.{2}==0 then null else {0}.{1}/{0}.{2}", 
                      "_state", PRICE_FLD, VOLUME_FLD);
  }

  @Override
  protected String getAggStateExprImpl() {
    // Volume is summed only for rows whose price is not null. When the product sum is null, the
    // state starts from zeros, like the initial state.
    return Msg.format("if isnull(sum({0}*{0}1)) then tuple(0.0 as {1}, 0.0 as {2}) " +
                      "else tuple(sum({0}*{0}1) as {1}, sum(if isnull({0}) then null else {0}1) as {2})",
                      "_arg", PRICE_FLD, VOLUME_FLD);
  }

  @Override
  protected String getMergeExprImpl() {
    // Partial states add field by field: (80, 5) merged with (30, 1) gives (110, 6), a result of
    // about 18.33.
    return Msg.format("tuple({0}.{2} + {1}.{2} as {2}, {0}.{3} + {1}.{3} as {3})",
                      "_state1", "_state2", PRICE_FLD, VOLUME_FLD);
  }

  @Override
  public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
      throws ExprException {
    // Exactly two children are expected, in the constructor's order: price, then volume.
    assert children.size() == 2;
    return new VWAPFunction(getLocation(), children.get(0), children.get(1));
  }

  @Override
  public boolean isPurelyFunctional() {
    return true;
  }

}
