/*
 * Represents a function definition as a typed expression whose children are the captured
 * environment expressions, taken in the iteration order of the envExprs map. For code generation,
 * calculateImpl evaluates each captured expression, packs the values into an environment
 * data-class instance, and hands that instance to a FunctionGen built from the function type, the
 * body and the four tuple handles. For direct evaluation, calculateCurrentValue builds an
 * environment Tuple and wraps it in a BasicFunction. Equality and the precomputed hash both use
 * the name, the environment map and the body, while cacheability is judged from the body's
 * functional inputs.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.AbstractFunction;
import com.melnodor.sb.BasicFunction;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.functions.FunctionGen;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Typed expression (delivered to codegen) for a function definition.<br>
 * <br>
 * When <tt>x = functionDefinition</tt><br>
 * The following initialization code should be added to the generated query:<br>
 * <pre><tt>
 * FunctionDataClass ft_x = (FunctionDataClass)"body of a function implementing" x.Type as a data-class;
 * Function x = new FunctionGen().New((ft_x) [params])
 * </tt></pre>
 * and the variable x should be mapped to the expression x<br>
 */
public class CFunctionExpr extends CExpr {

  /**
   * Schema with a single int field "argc"; defineHandles registers it under metadataHandle.
   */
  public static final Schema METADATA = new Schema(null, new Schema.Field[] {
    new Schema.Field("argc", CompleteDataType.forInt())
  });

  private final CExpr body;
  /**
   * envHandle marks body references that isCacheable looks up by field name in envExprs, and
   * recursionHandle marks references that count against cacheability.
   */
  private final TupleHandle envHandle, argHandle, recursionHandle, metadataHandle;

  /**
   * The keys become the environment schema's field names, and their iteration order fixes both the
   * child order and the field order; copyWithDifferentChildren pairs children with keys by that
   * same order.
   */
  private final Map<String, CExpr> envExprs;

  /**
   * name of the lambda. may be null.
   */
  private final LocatedString name;

  private final boolean isAnnotatedAsCacheable;

  /**
   * Computed once in the constructor and returned by exprHashCode; exprEquals asserts that equal
   * functions share it.
   */
  private final int hashCode;

  public CFunctionExpr(LocatedItem pos, CType typ, CExpr body,
      TupleHandle envHandle, TupleHandle argHandle, TupleHandle recursionHandle,
      TupleHandle metadataHandle,
      LocatedString name, Map<String, CExpr> envExprs, boolean isCacheable) {
    // The children are the environment values only; the body is not a child.
    super(pos, typ, envExprs.values().toArray(new CExpr[0]));

    this.body = body;

    this.envExprs = envExprs;
    this.envHandle = envHandle;
    this.argHandle = argHandle;
    this.metadataHandle = metadataHandle;
    this.recursionHandle = recursionHandle;

    this.name = name;

    this.isAnnotatedAsCacheable = isCacheable;

    // Worked example: with a null name and an envExprs hash of 7, ret becomes 0*31+7 = 7, then
    // 7*31 plus the body's hash.
    int ret = (name == null) ? 0 : name.hashCode();
    ret = ret * 31 + envExprs.hashCode();
    ret = ret * 31 + body.exprHashCode();

    hashCode = ret;
  }

  @Override
  public LocatedString getName() {
    return name;
  }
  
  public void defineHandles(ExprContext ctxt) {
	  ctxt.addFieldReferences(metadataHandle, METADATA, "metadata");
  }

  @Override
  public <T extends AggregateExpr> List<T> subExprsOfType(Class<T> typ) {
    List<T> res = new ArrayList<T>();

    // This instance is included when it matches, then only the environment children are searched;
    // the body's sub-expressions are not visited.
    if (typ.isAssignableFrom(this.getClass())) {
      res.add((T)this);
    }

    for (AggregateExpr c : this.getChildrenArray()) {
      res.addAll(c.subExprsOfType(typ));
    }

    return res;
  }

  @Override
  protected CValue calculateImpl(final GenerationContext genCtxt) {

    // set this data into the environment
    List<Schema.Field> envFields = new ArrayList<Schema.Field>();
    List<CValue> envValues = new ArrayList<CValue>();

    // Each captured value is calculated in the enclosing context, and its field type comes from
    // the expression's type, so envFields and envValues stay index-aligned.
    for (String key : envExprs.keySet()) {
      CExpr expr = envExprs.get(key);
      envFields.add(new Schema.Field(key, expr.getType().createCompleteDataType()));
      envValues.add(expr.calculate(genCtxt));
    }

    Schema envSchema = new Schema(null, envFields);

    // Declares a variable of the environment data class, initialised with a new instance, before
    // its fields are set from envValues in schema order.
    DataClassGen envDC = DataClassCache.createSharedDataClass(envSchema);
    CG.VarDecl envDecl = new CG.VarDecl(envDC.getType(), null, envDC.New());
    genCtxt.add(envDecl);

    envDC.callSetFields(genCtxt, envDecl.ref(),
                        new CExprList(envValues.toArray(new CExpr[0])));

    CFunctionType funType = (CFunctionType) getType();

    FunctionGen funGen =
        new FunctionGen(funType.getArgumentSchema(), funType.getReturnType(),
                        envSchema, body, envHandle, argHandle,
                        recursionHandle, metadataHandle, Loc.unwrap(name), isAnnotatedAsCacheable);

    // The result variable's component 0 receives the function object created at runtime from the
    // runtime env, the filled environment and the unwrapped name.
    CVarDecl val = new CVarDecl(getType());
    val.add(genCtxt);
    genCtxt.add(val.assign(0,
                    funGen.New(genCtxt.getRuntimeEnv(), envDecl.ref(), Loc.unwrap(name))));

    return val;
  }

  @Override
  protected String getStringRepImpl() {
  	  CFunctionType funcType = (CFunctionType) getType();
	  return AbstractFunction.buildFunctionRep(name==null?null:name.getString(), funcType.getArgumentSchema(), 
	  		funcType.getReturnType().toString(),body.getStringRep());
  }

  @Override
  public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
    throws ExprException {

    // Children are matched to keys by position, so the list must hold at least one entry per key;
    // the body, handles, name and flag are reused unchanged.
    int i=0;
    Map<String,CExpr> newEnvExprs = new LinkedHashMap<String, CExpr>();
    for(String key : envExprs.keySet()){
      newEnvExprs.put(key, (CExpr) children.get(i));
      i++;
    }
    
    return new CFunctionExpr(this.getLocation(), this.getType(),
                             this.body, envHandle, argHandle, recursionHandle,
                             metadataHandle,
                             this.name, newEnvExprs,
                             this.isAnnotatedAsCacheable);
  }

  @Override
  public boolean isPurelyFunctional() {
    // True only when every captured expression is statically evaluatable; an empty environment
    // yields true.
    for (CExpr expr : envExprs.values()) {
      if (!expr.isStaticallyEvaluatable()) {
        return false;
      }
    }
    return true;
  }

  public boolean isAnnotatedAsCacheable() {
    return isAnnotatedAsCacheable;
  }
 
  @Override
  protected Object calculateCurrentValue(final RuntimeEnv env) throws ExprException,
      EvalException {
    Tuple environment = null;

    // Environment fields are built in key order, and each is then set from the captured
    // expression's current value.
    if (envExprs != null) {
      // build up the environment
      List<Schema.Field> envFields = new ArrayList<Schema.Field>();
      for (String name : envExprs.keySet()) {
        envFields.add(new Schema.Field(name, envExprs.get(name).getType().createCompleteDataType()));
      }

      Schema envSchema = new Schema(null, envFields);

      environment = envSchema.createTuple();
      for (String name : envExprs.keySet()) {
        try {
          environment.setField(name, envExprs.get(name).getCurrentValue(env));
        } catch (TupleException e) {
          // A TupleException while filling the environment is rethrown wrapped in an
          // ExprException.
          throw new ExprException(this, e); //this should not occur.
        }
      }
    }
    return new BasicFunction(
                (CompleteDataType.FunctionType)getType().createCompleteDataType(),
                environment, getStringRepImpl(), body.getStringRep(), Loc.unwrap(this.name));
  }

  /**
   * This is true if the function is annotated as cacheable, or if the
   * underlying function body only refers to environment (envHandle) variables
   * which are cacheable and, unless recursion is allowed as pure, does not
   * refer to the recursion handle.
   */
  @Override
  public boolean isCacheable() {
    if (isAnnotatedAsCacheable) {
      return true;
    }

    Set<TupleFieldRef> refs = body.getFunctionalInputs();
    // A null input set means the body's inputs are not known, so the function is treated as not
    // cacheable.
    if (refs == null) {
      return false;
    }

    // References to handles other than envHandle and recursionHandle, such as argHandle, never
    // make the result false.
    for (TupleFieldRef ref : refs) {
      if (ref.getTupleHandle().equals(envHandle)) {
        CExpr envExpr = envExprs.get(ref.getFieldName());
        assert (envExpr != null);
        if (!envExpr.isCacheable()) {
          return false;
        }
      } else if (ref.getTupleHandle().equals(recursionHandle)) {
        if (!CompilerProperties.getInstance().APPGEN.ALLOW_RECURSION_AS_PURE) {
          return false;
        }
      }
    }

    return true;
  }

  @Override
  public boolean exprEquals(TypedExpr o) {
    if (!(o instanceof CFunctionExpr)) {
      return false;
    }

    CFunctionExpr that = (CFunctionExpr) o;

    // The name and the environment map are compared with equals, but the body is compared
    // structurally with exprEquals.
    if ((this.name == null) ? (that.name == null) : this.name.equals(that.name)) {
      if (this.envExprs.equals(that.envExprs)) {
        if (this.body.exprEquals(that.body)) {
          assert (that.exprHashCode() == this.hashCode) : "two equal functionss with " +
            "different hashCodes ";
          return true;
        }
      }
    }

    return false;
  }

  @Override
  public int exprHashCode() {
    return hashCode;
  }

  public CExpr getBody() {
    return body;
  }
}
