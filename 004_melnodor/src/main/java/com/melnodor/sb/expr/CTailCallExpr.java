/*
 * Generates a tail call instead of a normal invocation. It evaluates and null-checks the function,
 * writes the arguments into the input data class stored under the "INPUT_DC_KEY" property, sets
 * the "DO_TAILCALL_KEY" flag variable to true, and returns slot 0 of the data class stored under
 * "OUTPUT_DC_KEY". Those three generation-context properties must already be set when
 * calculateImpl runs.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;

public class CTailCallExpr extends CFunctionCallExpr {
  public CTailCallExpr(CFunctionCallExpr basedOn) {
    super(basedOn.getLocation(), basedOn.function, basedOn.args);
  }

  private CTailCallExpr(Location loc, CExpr function, AggregateExpr[] args) {
    super(loc, function, args);
  }

  @Override
  protected CValue calculateImpl(GenerationContext genCtxt) {
    CFunctionType typ = (CFunctionType) function.getType();

    CValue funValue = function.calculate(genCtxt);
    nullGuard(genCtxt, funValue);
    DataClassGen arg = DataClassCache.createSharedDataClass(typ.getArgumentSchema());
    // A one-field data class holding the return type, read from the output object at slot 0.
    DataClassGen result = DataClassCache.createSharedDataClass(new CType[] { typ.getReturnType() });

    // fill in the input data class
    loadArgDataClass(genCtxt, arg, (CG.Expr) genCtxt.getProperty("INPUT_DC_KEY"));

    CG.VarDecl doTailcall = (CG.VarDecl) genCtxt.getProperty("DO_TAILCALL_KEY");
    genCtxt.add(doTailcall.assign(CG.literal(true) ));
       return result.getValue(
           (CG.Expr) genCtxt.getProperty("OUTPUT_DC_KEY"), 0);
  }
  
  @Override
  public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
      throws ExprException {
    // Child 0 is the function and the remaining children are the arguments, in order.
    return new CTailCallExpr(this.getLocation(), (CExpr) children.get(0),
        children.subList(1, children.size()).toArray(new AggregateExpr[0]));
  }
}
