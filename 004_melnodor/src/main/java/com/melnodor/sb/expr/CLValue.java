package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.SkipForCodeGenComments;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

/**
 * An expression that can be updated (a variable).
 * This provides object references with little or no overhead.
 */
@SkipForCodeGenComments
public abstract class CLValue extends CValue {

  /**
   * A NULL-typed lvalue that absorbs writes. Assignments emit empty statements, sub-declarations
   * return this same object, null checks add nothing, and component 0 reads as literal null.
   */
  public static final CLValue EMPTY_CLVALUE = new CLValue(Location.NOWHERE, CType.NULL) {

    @Override
    protected String getStringRepImpl() {
      return "null()";
    }

    @Override
    public CG.Expr componentRef(int i) {
      // Only component 0 exists.
      assert (i == 0) : "expect 0 field";
      return CG.Null;
    }

    @Override
    public CLValue createSubDecl(CG.StmtContainer block, CType subFieldType,
                                 int componentRefOffset, boolean includeAssert) {
      // There is no storage to split, so every sub-field is this same empty value.
      return this;
    }

    @Override
    protected CG.Stmt assignImpl(int i, CG.Expr expr) {
      return CG.EMPTY_STATEMENT;
    }
    
    @Override
    public void assertNotNull(CG.StmtContainer block, int componentRefOffset) {
    }

  };

  /**
   * Counts codegen-time writes (assign, setNull, setNotNull), not runtime ones. It starts at 0 and
   * is only ever incremented.
   */
  private int modificationCount = 0;

  protected CLValue(Location loc, CType type) {
    super(loc, type);
  }

  /**
   * Does this reuse a prior value or will be completely re-initialized before
   * the next run() call?
   *
   * ie if we flatten UNION types (int,int) to
   * 'int a1; boolean a1nullience; int b1; boolean b1nullience; union-branch'
   * union-branch is not fully initialized at the start of the run().
   * @return true if this value requires full initialization; false by default
   */
  public boolean requiresFullInitialization() {
    // Subclasses whose state is not fully rewritten on each run, such as flattened union branches,
    // override this to return true.
    return false;
  }

  /**
   * @param i the i'th component name.
   * @param expr expression that looks like componentRef(i)
   * @return a statement assigning expr to the value of this expression.
   */
  protected abstract CG.Stmt assignImpl(int i, CG.Expr expr);

  /**
   * @param i i'th component name
   * @param expr any expression of the appropriate type
   * @return a statement assigning expr to the value of this expression.
   */
  public final CG.Stmt assign(int i, CG.Expr expr) {
    // The count is raised even when assignImpl emits an empty statement, so callers see a
    // modification whenever assign is called.
    modificationCount++;
    return assignImpl(i, expr);
  }

  /**
   * Create, as a statement, a declaration, which is an lvalue, but whose tuple field
   * references name each sub-field
   *
   * @param block statement container (usually GenerationContext)
   * @param subFieldType the type of one component
   * @param componentRefOffset offset of the first component of the sub-field
   * @param includeAssert is null check/assert needed? true if partial
   * @return the lvalue for the sub-field within the context of this block
   */
  public abstract CLValue createSubDecl(CG.StmtContainer block, CType subFieldType,
                                        int componentRefOffset, boolean includeAssert);

  /**
   * Add a null check to the code.
   *
   * @param block statement container (usually GenerationContext)
   * @param componentRefOffset offset of the first component to check
   */
  public abstract void assertNotNull(CG.StmtContainer block, int componentRefOffset);
      
  /**
   * Assign cvalue to this lvalue by writing the javaCode to the GenerationContext.
   */
  public final void assign(CG.StmtContainer block, int i, CG.Expr expr) {
    // Goes through assign(int, Expr), so the write is counted as well as added to the block.
    block.add(assign(i, expr));
  }

  /**
   * assignFrom does not modify expr in any way.
   *
   * @param block codegen block
   * @param expr external expression to convert and assign
   * @param type the type of expr, ie the external type.
   * @return this returned to allow chaining
   */
  public final CLValue assignFrom(GenerationContext block, CType type, CG.Expr expr) {
    // The external expression is first converted to the internal form of its own type. The
    // conversion and the assignment are then emitted through this variable's type.
    getType().assign(block, this, type.fromExternalExpression(block, expr));
    return this;
  }

  /**
   * @param block the generation context
   * @param value the value to assign to this variable
   * @return this returned to allow chaining
   */
  public final CLValue assignFrom(CG.StmtContainer block, CValue value) {
    getType().assign(block, this, value);
    return this;
  }

  /**
   * query-safe procedure for setting this variable to NULL. This will not attempt to
   * set sub-values to null which can cause runtime exceptions due to trying to deref
   * the null (possibly null) value.
   *
   * @param block codegen scope
   */
  public void setNull(CG.StmtContainer block) {
    // Counted like any assignment. The null write itself is delegated to the type, which leaves
    // sub-values untouched.
    modificationCount++;
    getType().setNull(block, this);
  }

  /**
   * query-safe procedure for setting this variable to NOT null.
   *
   * @param block codegen scope
   */
  public void setNotNull(CG.StmtContainer block) {
    // Counted like any assignment. Only the not-null marking is delegated to the type.
    modificationCount++;
    getType().setNotNull(block, this);
  }

  /** Invoke this {@link CLValue} to retrieve an instance of the associated data from a Tuple.
   *
   * @param ctxt codegen context
   * @param tuple expression resulting in a java tuple with (correct) compile-time
   *              known schema
   * @param field FieldReference expression
   * @param promoteExceptionsTo what to convert cast/array index exceptions into
   */
  public void getDataFromTuple(
      GenerationContext ctxt, CG.Expr tuple, CG.Expr field,
      Class<? extends Throwable> promoteExceptionsTo) {
    getType().getDataFromTuple(ctxt, tuple, field, this, promoteExceptionsTo);
  }

  /** Invoke this {@link CLValue} to retrieve an instance of the associated data from a Tuple.
   *
   * @param outerBlock The declaration block for when this expression is initialized,
   *                   not when this expression is used.
   * @param decls wrapper for declarations of final java variables (new class members)
   *              (usually MutableBlock). These will be declared for each expression
   *              preferably
   *              with a user defined function in mind.
   *              todo: these should be declared in an inner scope ie a newly created
   *              block
   * @param tuple expression resulting in a java tuple with (correct) compile-time
   *              known schema
   * @param field FieldReference expression
   * @param promoteExceptionsTo what to convert cast/array index exceptions into
   * @param notNullCond expression to use if any conditional no nullity checking. The
   *                    caller makes sure notNullCond (guaranteed as tuple not null)
   *                    and any other un-enclosed
   *                    conditionals are true
   */
  public void getDataFromTupleFlat(GenerationContext outerBlock, CG.StmtContainer decls,
      CG.Expr tuple, CG.Expr field,
      Class<? extends Throwable> promoteExceptionsTo, CG.Expr notNullCond) {
    getType().getDataFromTupleFlat(outerBlock, decls, tuple, field, this,
        promoteExceptionsTo, notNullCond);
  }
  
  /**
   * Returns a number that increases every time the variable changes.
   */
  @Override
  public int getModificationCount( ){
    return modificationCount;
  }
  
  /**
   * Shared message literal for generated checks that guard writes to sub-fields of a null object.
   */
  protected static final CG.Expr DEFAULT_MSG = CG.literal("NullPointer exception: setting" +
  		" sub-field(s) of null object.");
}
