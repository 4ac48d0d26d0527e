/*
 * Literal SQL null with the NULL type, which evaluates to Java null and exposes no components, so
 * componentRef always throws. Every CNullValue equals every other and they share one constant
 * hash, which keeps equals and hashCode consistent.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

/**
 * Represents the SQL constant "null" -- an unknown, untyped, unspecified
 * value.
 *
 */
public class CNullValue extends CValue {

  public CNullValue(Location loc) {
    super(loc, CType.NULL);
  }

  @Override
  protected Object calculateCurrentValue(RuntimeEnv env)
      throws ExprException, EvalException {
    return null;
  }

  @Override
  public String getStringRepImpl() {
    return "null";
  }

  @Override
  public CG.Expr componentRef(int i) {
    throw new IllegalArgumentException("null value has no refs");
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof CNullValue;
  }

  @Override
  public int hashCode() {
    return 984703;
  }

  @Override
  public boolean isLiteral() {
    return true;
  }
}
