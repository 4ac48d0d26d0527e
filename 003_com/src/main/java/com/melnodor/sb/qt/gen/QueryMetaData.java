package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.NamedSimpleExprBinding;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.MetaDataEntry;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Names, types and code generation helpers for the row and table meta-data fields of queries.
 */
public class QueryMetaData {
  
    /** the name to use to qualify the meta-data fields in expressions, etc. */
    public static final String QUALIFIER = "metadata"; 
  
    /** field name for the row modification count */
    public static final String ROW_MODIFY_COUNT_FIELD_ALIAS = "rowModificationCount";
    /** alternative field name for the row modification count */
    public static final String ROW_MODIFY_COUNT_FIELD = "_SB_rowModificationCount";
    /** field type for the row modification count */
    public static final CType ROW_MODIFY_COUNT_TYPE = CType.LONG;
  
    /** field name for the table modification count */
    public static final String TABLE_MODIFY_COUNT_FIELD = "tableModificationCount";
    /** field type for the table modification count */
    public static final CType TABLE_MODIFY_COUNT_TYPE = CType.LONG;
  
    /** field name for the row number field */
    public static final String ROW_NUMBER_FIELD = "rowNumber";
    /** field type for the row number field */
    public static final CType ROW_NUMBER_TYPE = CType.LONG;
  
    /**
     * An array of meta-data fields that are used in predicates.  This is
     * so that they can be created a-priori (e.g.: in search expressions)
     * before the filter handed over to a particular implementation is created.
     */
    public static final String[] WHERE_CLAUSE_FIELDS = {
        ROW_MODIFY_COUNT_FIELD_ALIAS,
        TABLE_MODIFY_COUNT_FIELD,
    };
  
    /** array of fields which can be projected into a query's result */
    public static final String[] OUTPUT_EXPRESSION_FIELDS = {
        ROW_MODIFY_COUNT_FIELD_ALIAS,
        TABLE_MODIFY_COUNT_FIELD,
        ROW_NUMBER_FIELD
    };
    
    /**
     * The row number counter lives on the containing class instance and starts at 1.
     */
    public static CounterGen newRowNumber(final CG.ClassDecl containingClass) {
      final CG.Expr thisExpr = new CG.This(containingClass.type);
      return new CounterGen(containingClass, ROW_NUMBER_FIELD, 1L) {
        @Override
        protected CG.Expr thisExpr() {
          return thisExpr;
        }
      };
    }
  
    public static CounterGen newTableModifyCount(
        final CG.ClassDecl containingClass, final QueryTableGen qt) {
      // The modify count counter lives on the table's containing module, cast to the module type,
      // and starts at 0.
      return new CounterGen(containingClass, "maxModifyCount", 0L) {
        @Override
        protected CG.Expr thisExpr() {
          return qt.getTableField().call("getContainingModule")
              .cast(qt.getGenerationContext().getContainingModule().type);
        }
      };
    }
  
    public static class Entry {
      public final MetaDataEntry entry;
      public final CounterGen counter;
      public final CExpr expr;
      public Entry(MetaDataEntry entry, CounterGen counter, CExpr expr) {
        this.entry = entry;
        this.counter = counter;
        this.expr = expr;
      }
  
      /**
       * Precedence is counter, then expression, then the entry's own update expression.
       */
      public CExpr getUpdateExpression(TableConsumerGen tc) {
        if (counter != null) {
          return counter.cExpr();
        } else if (expr != null) {
          return expr;
        } else {
          return entry.getUpdateExpression(tc);
        }
      }
    }
  
    public static enum Source {
      /** source (table) side of a meta data model */
      TABLE, 
      /** object (dataclass) side of a meta data model */
      OBJECT;
    }
  
  
    /** Update the metadata fields of a tuple
     *
     * @param env The generation context
     * @param operations from whose perspective should meta data be generated ?
     * @param fieldValues The metadata field values
     * @param tc the RuntimeTable for which to calculate data
     * @param metaData the list of the meta date definitions to store expressions
     *        into fields.
     */
    public static void defineMetaData(
        GenerationContext env,
        int operations,
        CValue[] fieldValues,
        TableConsumerGen tc,
        List<QueryMetaData.Entry> metaData)
    {
      // operations is a bit mask, and zero means no meta data, so nothing is defined. metaData may
      // be null only in that case.
      if (operations == 0) {
        return;
      }
      assert (metaData != null);
  
      final Relation rel = tc.getRelation();
      final PlannableTable table = tc.getPlannableTable();
      final TupleItem metaDataTupleItem = rel.getMetaDataTupleItem(operations);
  
      final Schema schema = table.getHiddenSchema();
  
      for (QueryMetaData.Entry entry : metaData) {
        if (!entry.entry.hasOperation(operations)) { continue ; }
        switch (entry.entry.getSource()) {
        case TABLE:
          // When bit 0 is clear, the value comes from the already populated row values. When it is
          // set, the value is computed from the update expression.
          if ((operations & 1) == 0) {
            // If there are no row values, TABLE entries define no field.
            if (fieldValues != null) {
              int index = schema.getFieldIndex(entry.entry.getName());
              // The field is looked up in the hidden schema, first by name and then by alias.
              // Finding neither is an IllegalStateException.
              if (index == -1) {
                // fall back to the alias name.
                index = schema.getFieldIndex(entry.entry.getAlias());
                if (index == -1) {
                  throw new IllegalStateException(
                      Msg.format("Unable to find field: {0} on table: {1} for operations: {2}",
                          entry.entry.getAlias(), table.getName(), operations));
                }
              }
              env.defineField(
                  metaDataTupleItem.getTupleHandle(),
                  entry.entry.getAlias(),
                  fieldValues[index]);
            }
          } else {
            env.defineField(
                metaDataTupleItem.getTupleHandle(),
                entry.entry.getAlias(),
                entry.getUpdateExpression(tc).calculate(env));
          }
          break;
        // An OBJECT entry with neither a counter nor an expression defines no field.
        case OBJECT:
          if (entry.counter != null) {
            // the counter is to be properly typecasted to CType.LONG
            // so that overflow to unsigned is handled correctly.
            env.defineField(
                metaDataTupleItem.getTupleHandle(),
                entry.entry.getAlias(),
                CType.LONG.fromExternalExpression(env,
                    entry.counter.expr()));
          } else if (entry.expr != null) {
            env.defineField(
                metaDataTupleItem.getTupleHandle(),
                entry.entry.getAlias(),
                entry.expr.calculate(env));
          } // else nothing
          break;
        }
      }
    }
  
  
    /**
     * Bind the applicable meta data entries of a table to counters or
     * expressions.
     *
     * @param qt the RuntimeTable which may have meta data.
     * @param containingModule the containing module class
     * @param qti the query typecheck info providing the counters
     */
    public static List<QueryMetaData.Entry> setupMetaDataBindings(
        TableConsumerGen qt,
        CG.ClassDecl containingModule,
        QueryTypecheckInfo qti)
    {
      List<QueryMetaData.Entry> ret = new ArrayList<QueryMetaData.Entry>();
      // The mask 7 has the three low operation bits set, so entries applicable to any of them are
      // bound.
      for (MetaDataEntry entry : qt.getRelation().getApplicableMetaData( 7 )) {
        CounterGen counter = null;
        CExpr expr = null;
        if (entry.getSource() == QueryMetaData.Source.OBJECT) {
          // This compares against the "_SB_" row count name, not its alias. Both modification
          // counts bind to the table modify count expression.
          if (QueryMetaData.TABLE_MODIFY_COUNT_FIELD.equals(entry.getName()) ||
              QueryMetaData.ROW_MODIFY_COUNT_FIELD.equals(entry.getName())) {
            expr = new MetaDataEntry.TableModifyCountExpr(qt);
          } else if (QueryMetaData.ROW_NUMBER_FIELD.equals(entry.getName())) {
            counter = qti.getCounter(QueryMetaData.ROW_NUMBER_FIELD);
            // The typecheck info must already hold a row number counter.
            assert(counter != null);
          }
        }
        // Entries with neither a counter nor an expression later fall back to the entry's own
        // update expression.
        ret.add(new QueryMetaData.Entry(entry, counter, expr));
      }
  
      return ret;
    }
  
  
    public static AggregateExpr rewriteToTable(AppQueryTable qt, int operations,
        AggregateExpr input)
    {
      TupleItem mdTi = qt.getMetaDataTupleItem( operations );
      Map<String, String> fieldNameMap = new HashMap<String, String>();
  
      for (MetaDataEntry entry : qt.getApplicableMetaData( operations )) {
        // Only entries whose alias differs from their field name need renaming. For example, the
        // row modification count alias maps to "_SB_rowModificationCount".
        if (entry.getName().equals(entry.getAlias())) {
          continue ;
        }
        fieldNameMap.put(entry.getAlias(), entry.getName());
      }
      return input.rewrite(
          mdTi.getTupleHandle(), qt.getTupleHandle(),
          fieldNameMap);
    }
  
  
    public static void addFieldReferences(Relation qt,
        ExprContext exprCtxt, int operations)
        throws ExprException
    {
      // With zero operations, no "metadata" qualifier is added to the context.
      if (operations != 0) {
        exprCtxt.addFieldReferences(QueryMetaData.QUALIFIER,
            qt.getMetaDataTupleItem(operations));
      }
    }
  
    /** returns a NamedSimpleExprBinding for updating metadata
     * for this update.
     * If there isn't any metadata, returns a NamedSimpleExprBinding that
     * has no field assignments in it.
     *
     * @param operations tells us if this is an insert, delete or update.
     */
    public static NamedSimpleExprBinding getMetaDataForUpdate(
        TableConsumerGen tc, int operations) {
      List<TargetedSimpleExpr> allValues = new ArrayList<TargetedSimpleExpr>();
      TupleItem ti = tc.getPlannableTable().
          getMetaDataTupleItem(operations);
      for (MetaDataEntry entry :
           tc.getPlannableTable().getApplicableMetaData(operations)) {
        // Only TABLE-sourced entries get update expressions, and with none the binding assigns no
        // fields.
        if (entry.getSource() == QueryMetaData.Source.TABLE) {
          allValues.add(entry.getUpdateExpression(tc));
        }
      }
      return new NamedSimpleExprBinding(ti, allValues);
    }
  
    @Override
    public String toString() {
      return "QueryMetaData [] ->" + super.toString();
    }
}
