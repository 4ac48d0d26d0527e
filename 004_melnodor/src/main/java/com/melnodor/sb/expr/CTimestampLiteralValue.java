/*
 * Timestamp literal: generated code embeds stamp.getValue() as a literal, while direct evaluation
 * returns the Timestamp object itself. Equality requires both the inherited check and equal
 * stamps. The hash combines the inherited hash with the stamp's hash and is cached lazily.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

public class CTimestampLiteralValue extends CSimpleValue {
  private Timestamp stamp;

  public CTimestampLiteralValue(Location loc, Timestamp stamp) {
    super(loc, CType.TIMESTAMP, CG.literal(stamp.getValue()));
    this.stamp = stamp;
  }

  @Override
  protected Object calculateCurrentValue(RuntimeEnv env) {
    return stamp;
  }

  @Override
  public boolean isLiteral() {
    return true;
  }

  @Override
  public boolean exprEquals(TypedExpr o) {
    if (o instanceof CTimestampLiteralValue) {
      CTimestampLiteralValue that = (CTimestampLiteralValue) o;
      return super.exprEquals(o) && Util.equals(this.stamp, that.stamp);
    } else {
      return false;
    }
  }

  private int hashVal = 0;
  /**
   * The computed flag, rather than a zero hashVal, records whether the hash is cached, since the
   * hash itself can be 0.
   */
  private boolean computed = false;
  @Override
  public int exprHashCode() {
    if (computed) {
      return hashVal;
    } else {
      computed = true;
      return (hashVal = super.exprHashCode() ^ stamp.hashCode());
    }
  }
}
