package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.typecheck.WriteQueryTypecheckInfo;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base class that represents standard <code>INSERT</code>s, and can
 * be upserts or merges.
 */
public abstract class SSQLAbstractInsertStatement extends SSQLTableModifyStatement {
    /**
     * Null when no column list was given, meaning positional mapping. Otherwise columnMap[i] is
     * the input index feeding table field i. For table (a,b) with columns (b,a) it is {1,0}.
     */
    protected int[]                    columnMap;
    /**
     * One named field reference per field of the input's output schema, in schema order.
     */
    protected final List<TargetedExpr> insertTargets;

    /**
     * Construct a new executable statement object of this type
     * @param ast The AST related to this object
     * @param table The table to operate on
     * @param columns The columns to use.  If empty, all table columns are used in table order
     * @param input The input select.
     * @param insertTarget The mapping of the input onto the insert table.
     * @param returningCtxt The context of the input for a <code>RETURNING</code> clause.
     * @throws SSQLException
     * @throws ExprException
     */
    public SSQLAbstractInsertStatement(AST ast, SSQLTable table, List<String> columns, SSQLAbstractSelect input, List<TargetedExpr> insertTarget, ExprContext returningCtxt) throws SSQLException, ExprException {
        super(table, input, returningCtxt);
        this.setLocation(ast);

        Schema ts = table.getTable().getSchema();
        Schema ss;
        ss = input.getOutputSchema();
        TupleHandle h = input.getInputHandle();
        this.originalInputHandle=h;

        // This validates the caller's insertTarget list; constructorHelper later validates the
        // list built from the output schema.
        if(columns.isEmpty()) {
            checkFieldCount(ts.getFieldCount(), insertTarget,"table");
        } else {
            // Partial column lists are rejected, so every table field always gets a value.
            if(ts.getFieldCount()!=columns.size())
                throw new SSQLException("All columns must be specified in an insert statement");
            checkFieldCount(columns.size(), insertTarget,"insert");
        }
        List<TargetedExpr> entries = new ArrayList<TargetedExpr>();
        // Targets come from the input's output schema, not from the insertTarget argument.
        addTupleFields(entries,ss,h);
        insertTargets=entries;
        // Must run after insertTargets is assigned, because the helper reads that field.
        constructorHelper(table,columns);
    }

    private void addTupleFields(List<TargetedExpr> entries, Schema s, TupleHandle handle) throws SSQLException, ExprException {
        for(int i =0;i<s.getFieldCount();i++)
        {
            Schema.Field sf = s.getField(i);
            entries.add(new TupleFieldRef(getLocation(), handle, sf)
                    .createNamedExpr(sf.getName()));
        }
    }

    private void constructorHelper(SSQLTable table, List<String> columns) throws SSQLException, ExprException {
        //Build mapping from table fields to fields in the input
        Schema ts = table.getTable().getSchema();

        List<TargetedExpr> insertExprs = insertTargets;
        if(columns.isEmpty()) {
            columnMap = null;

            // Input target i feeds table field i, so the counts must match before indexing.
            checkFieldCount(ts.getFieldCount(), insertTargets,"table");

            for(int i =0;i<ts.getFieldCount();i++) {
                Schema.Field tf = ts.getField(i);
                TargetedExpr expr= insertExprs.get(i);

                if(!CUtil.toCType(tf).canAssignFrom(expr.getType()) )
                    throw new SSQLException(Msg.format("Table {0}, Value for table column \"{1}\" is of incompatible type \"{2}\", expected \"{3}\"",
                            table.getName(), tf.getName(), expr.getType().createCompleteDataType(), tf.getCompleteDataType() ) );


            }
        }
        else {
            // Copied so the caller's list is never modified.
            columns = new ArrayList<String>(columns);
            if(ts.getFieldCount()!=columns.size())
                throw new SSQLException(Msg.format("Table {0}, All columns must be specified in an insert statement.  Expected {1} got {2}",
                        table.getName(), ts.getFieldCount(), columns.size() ));
            checkFieldCount(columns.size(), insertTargets,"insert");

            columnMap = new int[ts.getFieldCount()];

            for(int i = 0;i<ts.getFieldCount();i++) { //foreach column
                Schema.Field tf = ts.getField(i);
                String tfName = tf.getName();
                int NOT_FOUND = -1;

                int foundIdx=-1;
                // Every entry is scanned instead of stopping at the first match, so a repeated
                // name is caught.
                for(int j = 0;j<columns.size();j++) {
                    String col = columns.get(j);
                    if(col.equals(tfName)) {
                        if(foundIdx!=NOT_FOUND)
                            throw new SSQLException(Msg.format("Duplicate column name {0}", col ));
                        else
                            foundIdx=j;
                    }
                }
                // The counts already match, so a missing field also means the list holds a name
                // that is not a table field.
                if(foundIdx==NOT_FOUND) {
                    throw new SSQLException(Msg.format("Table field {0} is missing from the column list.", tfName));
                }

                // foundIdx is within range because checkFieldCount already matched the sizes.
                TargetedExpr expr = insertExprs.get(foundIdx);

                if(!CUtil.toCType(tf).canAssignFrom(expr.getType()) )
                    throw new SSQLException(Msg.format("Value for table column \"{0}\" is of incompatible type \"{1}\", expected \"{2}\"",
                            tf.getName(), expr.getType().createCompleteDataType(), tf.getCompleteDataType() ) );

                columnMap[i]=foundIdx;
            }
        }

    }

    private void checkFieldCount(int expected, List<TargetedExpr> insertTargets, String expectedPlace) throws SSQLException {
        // Placeholders are out of order on purpose: {0} is the actual count, {1} the expected
        // count and {2} the place name. Example: "Number of columns in select (3) must match
        // number of columns in table (2)".
        if(insertTargets.size()!=expected)
            throw new SSQLException( Msg.format( "Number of columns in select ({0}) must match number of columns in {2} ({1})",
                    String.valueOf(insertTargets.size()),
                    String.valueOf(expected), expectedPlace ));
    }

    /** {@inheritDoc} */
    @Override
    protected final QueryTypecheckInfo getTypecheckInfo(List<TargetedExpr> target) throws TypecheckException {

        // A null columnMap here means positional binding.
        NamedSimpleExprBindings insert =  makeBindingsFromColumns(table.getTable(), table.getSchema(), columnMap, insertTargets );

        // Key bindings come from the insert bindings, restricted to the primary index.
        NamedSimpleExprBindings key    =  makeBindingsFromIndex( table.getTable(), table.getTable().getPrimaryIndex(), insert);
        NamedSimpleExprBindings update =  getUpdate();
        return new WriteQueryTypecheckInfo(getOperation(),
                table.getTable(),
                key,
                target,
                insert,
                update,
                null );
    }

    /**
     * Update for upserts
     * @return null, except for UPSERTs that have an UPDATE clause
     */
    protected NamedSimpleExprBindings getUpdate() {
        // Plain inserts and merges have no update clause.
        return null;
    }

    /**
     * Return the type of operation that this statement represents, in order
     * to create the query typecheck info.
     * @return the operation that this statement represents
     */
    protected abstract WriteQueryTypecheckInfo.WriteOperation getOperation();
}
