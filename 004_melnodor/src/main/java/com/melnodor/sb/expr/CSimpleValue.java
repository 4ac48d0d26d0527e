/*
 * Base for simple constants: component 0 is the literal expression and component 1 is a null flag
 * that is always false; any other index fails the assert.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

class CSimpleValue extends AbstractCValues.CExpressionValue {

  CSimpleValue(Location loc, CType type, CG.Expr expr) {
    super(loc, type, expr);
  }

  @Override
  public CG.Expr componentRef(int i) {
    switch (i) {
      case 0:
        return getExpr();
      case 1:
        return CG.literal(false); // simple values are never null
      default:
        assert false : i;
        return null;
    }
  }

}
