package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.qt.runtime.SynchronizedMaterializationManager;

/**
 * Utility class for working with a primary key, particularly for when at least 1 row with a given primary
 * key value is found. Utilities include deleting or adding updates for those rows found.
 */
public class PrimaryKeyUpdater extends QueryCursor {
  /**
   * Indicates a case having matched or not matched an existing row on the primary key.
   */
  public static enum Case {
    /**
     * An existing row has been matched.
     */
    FOUND,
    /**
     * No existing row found.
     */
    NOT_FOUND,
    /**
     * Applies to all paths of execution (will happen "unconditionally").
     */
    UNCONDITIONAL,

    /**
     * Applies to no paths of execution
     */
    NEVER
  };

  /**
   * The cursor used for register and accounting for ourselves.
   */
  private final CG.FieldDecl cursorDecl;

  /**
   * Special container for code which always appears first in
   * a cursor registration.
   *
   * This code should be generated inside {@link #finishSetup(CursorContext)},
   * with "finishSetup" blocks generated in subclasses following it.
   */
  private final CG.Block cursorRegisterBlock = new CG.Block();
  /**
   * Filled only in finishSetup, but added both to the finally block and, through
   * genUnregisterCursor and genUpdate, to other blocks, so its code appears in every place it was
   * added.
   */
  private final CG.Block cursorUnregisterBlock = new CG.Block();

  private final CG.FieldDecl keyDecl;
  private final CG.VarDecl foundValue;
  private final CG.VarDecl valueWasFoundDecl;

  private final CG.VarDecl rowToReturnToRowPool;

  // Aggregation stuff
  private CG.VarDecl aggResult;

  // Store the generated values for use in generating a replacement row.
  private final CValue[] keyValues;

  private final CG.Expr objRef;

  /**
   * Create a new PrimaryKeyUpdater class.
   *
   * NOTE: Do not re-use the cursor context you send into this method as a
   * child context for another QueryCursor. The cursor will not work correctly
   * unless used as the exclusive parent context
   *
   * @param tc the table consumer generator
   * @param cursorCtxt the context the cursor will be operating in
   * @param keyPop RowPopulator object for populating the key values
   * @param predicate predicate a found row must satisfy to count as found; may be null
   */
  protected PrimaryKeyUpdater(final TableConsumerGen tc, final CursorContext cursorCtxt, final RowPopulator keyPop,
          final CExpr predicate) {
    super(tc, cursorCtxt);
    // Save objRef for repeated use
    this.objRef = cursorCtxt.getObjectRef();

    // Register a cursor to avoid table changing under our feet.
    cursorDecl = new CG.FieldDecl(RuntimeCursor.class, null, 0,
            new CG.StaticMethodCall(SynchronizedMaterializationManager.class, "createLockCursor"));
    cursorCtxt.getContainingClass().add(cursorDecl);

    // The row number is reset at the start of each run of the block.
    getRowNumber().reset(block, cursorCtxt);

    // Registration is added first so it precedes all other cursor code; unregistering sits in the
    // finally block so it also runs when the loop exits early.
    block.add(cursorRegisterBlock);
    finallyBlock().add(cursorUnregisterBlock);

    // Get a row from the pool to use as the key row
    final CG.Type rowType = tc.getRowType();
    keyDecl = new CG.FieldDecl(rowType, null, 0);
    cursorCtxt.getContainingClass().add(keyDecl);
    // The key row is taken from the pool once per owning object and reused on later runs; it is
    // never handed back.
    assignIfNull(block, keyDecl.ref(objRef), tc.newRowFromPool());

    // Populate the key values with the given RowPopulator
    GenerationContext genCtxt = cursorCtxt.getEnvironment().push(block);
    // The key values are kept so that genUpdate can fill the new row without computing the key
    // again.
    keyValues = keyPop.populate(genCtxt, keyDecl.ref(objRef));

    // Define the record to return to the row pool if there is no value found at the end of the loop
    rowToReturnToRowPool = new CG.VarDecl(rowType, "rowToReturnToRowPool", CG.Null);
    block.add(rowToReturnToRowPool);
    tc.returnRowToPool(afterBlock(), rowToReturnToRowPool);

    // Look up the row with the given key to potentially be the update value
    foundValue = new CG.VarDecl(rowType, "foundValue");
    block.add(foundValue);
    block.add(foundValue.assign(tc
            .callGetPrimary(keyDecl.ref(objRef), cursorCtxt.getQueryScope()).cast(rowType)));
    valueWasFoundDecl = new CG.VarDecl(boolean.class, "valueWasFound");
    block.add(valueWasFoundDecl);
    valueWasFoundDecl.setFinal();
    // A row counts as found only if it exists and satisfies the predicate, if any
    if (predicate == null) {
      block.add(valueWasFoundDecl.assign(foundValue.isNotNull()));
    } else {
      final CG.If ifHasRow = new CG.If().addTo(block);
      final CG.Block hasRowBlock = ifHasRow.addCondition(foundValue.isNotNull());
      final GenerationContext predGenCtxt = genCtxt.push(hasRowBlock);
      defineFields(predGenCtxt, 4);
      final CValue predTrue = predicate.calculate(predGenCtxt);
      // A NULL predicate result is treated as false
      hasRowBlock.add(valueWasFoundDecl.assign(predTrue.asBool(false)));
      ifHasRow.elseBlock.add(valueWasFoundDecl.assign(CG.BOOL_FALSE));
    }
    CG.If noRow = new CG.If().addTo(block);
    CG.Block noRowBlock = noRow.addCondition(CG.Op.NOT(valueWasFoundDecl));
    // When nothing qualifies, including an existing row that fails the predicate, foundValue is
    // replaced by a cleared pool row so later code never sees null.
    noRowBlock.add(foundValue.assign(tc.newRowFromPool()));
    noRowBlock.add(rowToReturnToRowPool.assign(foundValue));
    noRowBlock.add(foundValue.call("clear"));

    // Finish matching / not-matching blocks
    final CG.If ifFound = new CG.If().addTo(block);
    ifFound.addCondition(valueWasFoundDecl).add(matchBlock());
    ifFound.elseBlock.add(noMatchBlock());
  }

  private void assignIfNull(CG.StmtContainer block, CG.VarDecl field, CG.Expr init) {
    final CG.Block initBlock = new CG.If().addTo(block).addCondition(field.isNull());
    initBlock.add(field.assign(init));
  }

  @Override
  public void setDeleteCursor() {
    super.setDeleteCursor();
    final CG.Block removeBlock = new CG.Block();
    // Deletes by the key row; the found row is then returned to the pool after the loop.
    removeBlock.add(tc.callDelete(keyDecl.ref(objRef), ctxt.getQueryScope()));
    removeBlock.add(rowToReturnToRowPool.assign(foundValue));
    matchBlock().add(removeBlock);
  }

  /**
   * Generate the code needed to unregister ourselves from any cursor manager
   * we registered for during setup.
   * This code will end up at the end of the indicated block.
   * @param matchCase the case whose block receives the code
   */
  public void genUnregisterCursor(Case matchCase) {
    getBlockForCase(matchCase).add(cursorUnregisterBlock);
  }

  @Override
  public void finishSetup(CursorContext ctxt) {
    // Add register / unregister code before any other cursor action blocks
    cursorRegisterBlock.add(tc.callRegisterCursor(isWriteCursor(), cursorDecl.ref(ctxt.getObjectRef())));
    cursorUnregisterBlock.add(tc
            .callUnregisterCursor(isWriteCursor(), cursorDecl.ref(ctxt.getObjectRef())));
    super.finishSetup(ctxt);

    if (aggExprs != null) {
      CG.ClassDecl containingClass = ctxt.getContainingClass();
      AggregateAccumulatorGen aag = new AggregateAccumulatorGen(containingClass, tc, aggExprs, groupBy,
              resultSchema, args, argsTupleItem, ctxt.isDTMTable());

      aag.generate();
      CG.Type aagType = aag.getType();
      // Modifier value 1 is Modifier.PUBLIC.
      final CG.FieldDecl aagInstance = new CG.FieldDecl(aagType, null, 1, aagType.New());
      containingClass.add(aagInstance);

      GenerationContext genCtxt = ctxt.getEnvironment().push(matchBlock());
      args.stashArguments(ctxt.getContainingClass(), new CG.This(), genCtxt);
      // The accumulator is cleared and fed only the single found row, so each match yields exactly
      // one aggregate result.
      genCtxt.add(aagInstance.call("clear"));
      genCtxt.add(aagInstance.call("incr", foundValue));
      genCtxt.add(aggResult.assign(aagInstance.call("getOnlyResult").cast(aggResult.type)));
    }
  }

  /**
   * Generate code to add or replace a row with the specified primary key.
   * @param env the enclosing generation context
   * @param matchCase the case that applies to this tuple.
   * @param value the information you wish to put into the row.
   *  Note! The predicate passed into this class's constructor is not enforced by
   *  this method. Make sure you have a predicate in
   *  your input tuple if you wish to enforce the predicate during updating.
   * @return the generation context that points to the code issued by this method.
   */
  public GenerationContext genUpdate(GenerationContext env, Case matchCase, RowPopulator value) {
    final GenerationContext genCtxt = env.push(getBlockForCase(matchCase));

    // Block providing a scope for the stuff we're about to do here
    final CG.Block insertBlock = new CG.Block();
    genCtxt.add(insertBlock);

    final GenerationContext insertCtxt = genCtxt.push(insertBlock);
    defineMetaData(insertCtxt, 1, rowValue());
    // Get a row to fill in with values from the value populator.
    final CG.VarDecl insertValue = new CG.VarDecl(tc.getRowType(), "insertValue", tc.newRowFromPool());
    insertCtxt.add(insertValue);
    // Populate the value tuple.
    final CValue[] insertFieldValues = value.populateWithPreComputedKey(insertCtxt, insertValue, keyValues);
    // Insert, replacing the found row if there is one
    final CG.If ifFound = new CG.If();
    insertCtxt.add(ifFound);
    final CG.Block foundBlock = ifFound.addCondition(valueWasFoundDecl);
    // Add the insert/replace code
    foundBlock.add(tc.callInsert(foundValue, insertValue));
    foundBlock.add(rowToReturnToRowPool.assign(foundValue));
    ifFound.elseBlock.add(tc.callInsert(CG.Null, insertValue));

    // Expose the inserted row, the new field values and the previous row
    defineMetaData(insertCtxt, 3, insertValue.ref());
    tc.defineFieldValues(tc.getPlannableTable(), insertFieldValues, insertCtxt);
    tc.defineFieldValues(tc.getPlannableTable().getOldTupleItem(), foundValue.ref(), insertCtxt);
    // Unregisters after the insert, at the end of this block.
    insertCtxt.add(cursorUnregisterBlock);
    return insertCtxt;
  }

  /**
   * Get the generation block in which to generate code for a particular case, assuming
   * the cursor was set up according to this class's documentation.
   * You can use this as the {@link CG.StmtContainer} to generate statements when the
   * given case has been matched.
   * @param matchCase the match case to generate for.
   * @return the generation block.
   */
  public CG.Block getBlockForCase(Case matchCase) {
    switch (matchCase) {
    case FOUND:
      return matchBlock();
    case NOT_FOUND:
      return noMatchBlock();
    case UNCONDITIONAL:
      return block;
    case NEVER:
      // A fresh block that is attached nowhere, so any code generated for NEVER is discarded.
      return new CG.Block();
    default:
      throw new RuntimeException("Unhandled enum case " + matchCase);
    }
  }

  /**
   * Value of the current row that is being tested.
   */
  @Override
  public CG.Expr rowValue() {
    // Aggregate cursors expose the aggregate result instead of the table row.
    if (aggExprs == null) {
      return foundValue;
    }

    return aggResult;
  }

  @Override
  public void setAggregateCursor(AggregateExpr[] aggExprs, CExpr[] groupBy,
          final Schema resultSchema) {
    super.setAggregateCursor(aggExprs, groupBy, resultSchema);
    CG.Type resultType = DataClassCache.createSharedDataClass(resultSchema).getType();
    // aggResult is declared in the match block and assigned in finishSetup, so this must run
    // before finishSetup.
    aggResult = resultType.VarDecl("aggResult").addTo(matchBlock());
  }

  /**
   * Does nothing for this cursor.
   */
  @Override
  public void refactorStatement(RefactorContext context, CG.Type type, CG.Expr ins, boolean isStatic) {
  }
}
