package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CFunctionCallExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CBuiltinType;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Constructs a new list by invoking a function with a single element taken from each of zero or
 * more lists. Essentially it is a scalar function that supports function-value operators and can
 * accept N lists of values to function(s) that accept N values.
 */

/**
 * 
 * A LooseOp differs from normal Ops in that it allows different length list arguments.
 * 
 * It will operate on N rows making the shorter lists appear to be lengthed with nulls.
 * 
 * So if a Loose Op had 2 list arguments of length 1 and one list of length 2, then the result of the Op should be
 * a series of 2 values:
 * [ {result of function using first values of each},
 * {result of function using second values of each} ]
 */
public class CMapListOp extends CFunctionOp {
  /**
   * Chooses between padding shorter lists with nulls and requiring equal lengths. It also selects
   * the name maplist_loose or maplist.
   */
  private final boolean isLoose;

  public CMapListOp() {
    this(false);
  }

  public CMapListOp(boolean isLoose) {
    super((isLoose) ? "maplist_loose" : "maplist");
    this.isLoose = isLoose;
  }

  private static class CMapListExpr extends AbstractAggregateExprs.InstanceNamedCFunction {
    Schema functionInputSchema;

    private final boolean isLoose;

    public CMapListExpr(Location loc, Schema functionInputSchema, CListType retType, AggregateExpr[] args,
        boolean isLoose) {
      super((isLoose) ? "maplist_loose" : "maplist", loc, retType, args);
      this.functionInputSchema = functionInputSchema;
      this.isLoose = isLoose;
    }

    @Override
    public boolean isPurelyFunctional() {
      return true;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
      // Length of the list arguments; stays -1 if any list is null
      CG.VarDecl listLength = new CG.VarDecl(CG.Type.INT, CG.unique("lstLen"), CG.literal(-1)).addTo(genCtxt);
      CValue[] inlistValues;
      // Child 0 is the function; children 1 through getChildCount()-1 are the lists. Loose mode
      // pads them; strict mode checks they share one length.
      if (isLoose) {
        inlistValues = CAnyListOp.genPadShorterArgsLists(genCtxt, getChildrenArray(), 1, getChildCount(), listLength);
      } else {
        // This first condition checks all of the list arguments (all the arguments after the first one)
        inlistValues = CAnyListOp.genCheckListArgsLengthsEqual(genCtxt, getChildrenArray(), 1, getChildCount(), listLength);
      }

      // At this point listLength is the length of the lists
      CVarDecl ret = new CVarDecl(getLocation(), getType(), genCtxt);
      // Generate the function we need to call..
      CVarDecl function = new CVarDecl(getChild(0).getType(), CG.unique("mapfunc"), genCtxt, getChild(0).calculate(
          genCtxt));
      // If listLength is still -1, no usable length was found, so the result is null and no call
      // loop runs.
      genCtxt = genCtxt.startIf(CG.Op.NOT(CG.Op.EQ(listLength, CG.literal(-1))));
      ret.assignFrom(genCtxt, genFunctionCallWithElementsFromLists(genCtxt, function.calculate(genCtxt), inlistValues,
          listLength));
      genCtxt = genCtxt.addElse();
      ret.assignFrom(genCtxt, getType().createNullValue());
      return ret;
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
      return new CMapListExpr(getLocation(), functionInputSchema, (CListType) getType(), children
          .toArray(new AggregateExpr[0]), isLoose);
    }

    /**
     * Generates code that calls a function on elements taken from lists.
     */
    public static CVarDecl genFunctionCallWithElementsFromLists(GenerationContext genCtxt, CExpr function,
        CValue[] inputLists, CG.VarDecl listLength) {
      CFunctionType funcType = (CFunctionType) function.getType();
      // The result's element type is the function's return type.
      CListType retType = CListType.forType(funcType.getReturnType());
      CVarDecl ret = new CVarDecl(function.getLocation(), retType, genCtxt);
      // The result array is sized to listLength before the loop fills indexes 0 to listLength-1.
      retType.generateNewArrays(ret, listLength, genCtxt);
      // Generate loop
      GenerationContext forCtxt = genCtxt.startForCounter(CG.literal(0), listLength);
      // Collect elements from lists for each param
      CValue[] args = new CValue[inputLists.length];
      // List i feeds parameter i. Each argument defaults to null and is read only when its list is
      // non-null, so a null list contributes null to every call.
      for (int i = 0; i < inputLists.length; i++) {
        CListType lType = (CListType) inputLists[i].getType();
        CVarDecl argVar = new CVarDecl(lType.getElementType(), null, forCtxt, CValue.NULL);
        GenerationContext ifCtxt = forCtxt.startIf(CG.Op.NOT(inputLists[i].nullExpr()));
        argVar.assignFrom(ifCtxt, lType.getElementValue(inputLists[i], forCtxt.getForCounter()));
        ifCtxt.endIf();
        args[i] = argVar;
      }
      // Generate function invocation
      CExpr funcCall = new CFunctionCallExpr(Location.NOWHERE, function, args);
      retType.getElementLValue(ret, forCtxt.getForCounter()).assignFrom(forCtxt, funcCall.calculate(forCtxt));
      forCtxt.endFor();
      return ret;
    }
  }

  @Override
  public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
    // For a builtin function, the return type is resolved against a schema built from the list
    // element types, and the arguments are converted to function values first.
    AggregateExpr fnArg = args[0];
    Schema functionInputSchema = getFunctionInputSchema(args);
    CListType retType;
    if (fnArg.getType() instanceof CBuiltinType) {
      CBuiltinType builtType = (CBuiltinType) fnArg.getType();
      CType fnRetType = builtType.getReturnType(functionInputSchema);
      retType = CListType.forType(fnRetType);
      args = CAnyListOp.convertBuiltinArgsToFunctions(args, 0, functionInputSchema, fnRetType);
    } else {
      CFunctionType fnType = (CFunctionType) fnArg.getType();
      retType = CListType.forType(fnType.getReturnType());
    }
    return new CMapListExpr(loc, functionInputSchema, retType, args, this.isLoose);
  }

  /**
   * Builds one field per list argument, named by its argument index. For maplist(fn, a, b), the
   * fields are f1 from a's element type and f2 from b's. A non-list argument raises ExprException.
   */
  private Schema getFunctionInputSchema(TypedExpr[] args) throws ExprException {
    ArrayList<Schema.Field> inputSchemaFields = new ArrayList<Schema.Field>(args.length - 1);
    for (int i = 1; i < args.length; i++) {
      TypedExpr lst = args[i];
      if (lst.getType().getDataType() != DataType.LIST) {
        throw new ExprException(Location.NOWHERE, "Expected list type. Got " + lst.getType());
      }
      CompleteDataType type = lst.getType().createCompleteDataType().getElementType();
      inputSchemaFields.add(new Schema.Field("f" + i, type));
    }
    return new Schema(null, inputSchemaFields);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.melnodor.sb.expr.op.COp#score(com.melnodor.sb.expr.TypedExpr[], boolean)
   */
  @Override
  public long score(TypedExpr[] args, boolean canCoerceAll) {
    // Without at least one list argument, the call never matches.
    if (args.length < 2)
      return Long.MAX_VALUE;

    TypedExpr fn = args[0];
    Schema functionInputSchema = null;
    try {
      functionInputSchema = getFunctionInputSchema(args);
      CType fnRetType = null;
      if (fn.getType() instanceof CBuiltinType) {
        fnRetType = ((CBuiltinType) fn.getType()).getReturnType(functionInputSchema);
      } else {
        // A first argument that is neither builtin nor a function leaves fnRetType null; the
        // outcome is left to scoreTypeForFunctionCall.
        if (fn.getType().getDataType() == DataType.FUNCTION)
          fnRetType = ((CFunctionType) fn.getType()).getReturnType();
      }
      CFunctionType fromFnType = new CFunctionType(functionInputSchema, fnRetType);
      return CFunctionType.scoreTypeForFunctionCall(fn.getType(), fromFnType);
    } catch (ExprException e) {
      // A non-list argument makes the call unusable.
      return Long.MAX_VALUE;
    }
  }
}
