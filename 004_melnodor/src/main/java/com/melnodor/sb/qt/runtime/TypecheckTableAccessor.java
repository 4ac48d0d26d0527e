/*
 * Gives the typechecker a TableAccessor over an AppQueryTable, so script code that uses a table
 * can be checked without a running table. Only getSchema, getPrimaryKeyFields and prepare do real
 * work. prepare parses the predicate against the table's fields and the argument schema, then runs
 * the query planner so that a predicate that cannot be planned is reported at this point. Every
 * data operation throws UnsupportedOperationException, and so does every method of the query
 * object that prepare returns.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.CompiledTuple;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.operator.PreparedQuery;
import com.melnodor.sb.operator.RowConsumer;
import com.melnodor.sb.operator.TableAccessor;
import com.melnodor.sb.qt.gen.QueryPlanner;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryScope;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Table accessor implementation wraps a typecheck table, for use when trying
 * to typecheck JavaScript expressions.
 *
 */
public class TypecheckTableAccessor implements TableAccessor
{
    private final TypecheckEnv typecheckEnv;
    private final AppQueryTable table;
    private List<Schema.Field> primaryKeyFields;

    /**
     * Placeholder returned by prepare once the predicate has parsed and planned. It keeps no
     * state, and each of its methods throws UnsupportedOperationException.
     */
    private class TypecheckPreparedQuery implements PreparedQuery
    {
        private TypecheckPreparedQuery(Schema argSchema)
        {
        }

        @Override
        public void execute(CompiledTuple args, RowConsumer consumer) throws StreamBaseException
        {
            throw new UnsupportedOperationException("This prepared query is for typechecking only.");
        }

        @Override
        public CompiledTuple createArgumentTuple()
        {
            throw new UnsupportedOperationException("This prepared query is for typechecking only.");
        }

        public void execute(CompiledTuple args, TableAccessor table, RowConsumer consumer) throws StreamBaseException
        {
            throw new UnsupportedOperationException("This prepared query is for typechecking only.");
        }

        @Override
        public boolean isShareable()
        {
            throw new UnsupportedOperationException("This prepared query is for typechecking only.");
        }
    }

    public TypecheckTableAccessor(TypecheckEnv typecheckEnv, AppQueryTable table)
    {
        this.typecheckEnv = typecheckEnv;
        this.table = table;
    }

    @Override
    public Schema getSchema()
    {
        return table.getSchema();
    }

    @Override
    public List<Schema.Field> getPrimaryKeyFields()
    {
        // Uses the same cached, unlocked lookup as the runtime accessor, but the key schema comes
        // straight from the AppQueryTable rather than from an index. Key fields are matched by
        // name in the table schema, and a missing one becomes a RuntimeException.
        if (primaryKeyFields == null)
        {
            Schema keySchema = table.getKeySchema();
            Schema schema = table.getSchema();
            List<Schema.Field> list = new ArrayList<Schema.Field>(keySchema.getFieldCount());
            for (Schema.Field f : keySchema)
            {
                try
                {
                    list.add(schema.getField(f.getName()));
                }
                catch (TupleException e)
                {
                    throw new RuntimeException(Msg.format("Key field {0} missing from schema {1}", f, schema.toHumanString()), e);
                }
            }
            primaryKeyFields = Collections.unmodifiableList(list);
        }
        return primaryKeyFields;
    }

    @Override
    public PreparedQuery prepare(String predicate, Schema args) throws StreamBaseException
    {
        // A null argument schema is treated as empty, so the predicate can still be parsed with no
        // input fields.
        if (args == null)
            args = Schema.EMPTY_SCHEMA;

        // Table columns are resolvable under the table's name and argument fields under the name
        // input, so the predicate can refer to both.
        ExprContext ctxt = new ExprContext(typecheckEnv);
        ctxt.addFieldReferences(table.getName(), table);
        ctxt.addFieldReferences("input", TupleItemFactory.create(args, "input"));
        // An empty predicate becomes the expression true, so the parser and the planner always
        // receive an expression.
        if (predicate.isEmpty())
            predicate = "true";
        CExpr where = ctxt.parse(LocatedString.wrap(predicate));

        // Planning is done only as a check and the plan is discarded. It uses local-node scope
        // with no ordering or flags, and a NoQueryPlanException is rethrown as a
        // StreamBaseException.
        try
        {
            QueryPlanner.plan(table, where, OrderDefinition.NONE, QueryPlanner.Flag.NONE, QueryScope.LOCAL_NODE);
        }
        catch (QueryPlanner.NoQueryPlanException e)
        {
            throw new StreamBaseException("Could not plan query", e);
        }

        return new TypecheckPreparedQuery(args);
    }

    @Override
    public Tuple createRow()
    {
        // This method and all later ones throw UnsupportedOperationException; only the schema,
        // key-field and prepare calls are supported.
        throw new UnsupportedOperationException("This table accessor is for typechecking only.");
    }

    @Override
    public Tuple readPrimary(Tuple pkey) throws StreamBaseException
    {
        throw new UnsupportedOperationException("This table accessor is for typechecking only.");
    }

    @Override
    public void insert(Tuple row) throws StreamBaseException
    {
        throw new UnsupportedOperationException("This table accessor is for typechecking only.");
    }

    @Override
    public Tuple replace(Tuple row)
    {
        throw new UnsupportedOperationException("This table accessor is for typechecking only.");
    }

    @Override
    public Tuple delete(Tuple pkey)
    {
        throw new UnsupportedOperationException("This table accessor is for typechecking only.");
    }

    @Override
    public void truncate()
    {
        throw new UnsupportedOperationException("This table accessor is for typechecking only.");
    }

    @Override
    public long size(boolean slowAndAccurate)
    {
        throw new UnsupportedOperationException("This table accessor is for typechecking only.");
    }
}
