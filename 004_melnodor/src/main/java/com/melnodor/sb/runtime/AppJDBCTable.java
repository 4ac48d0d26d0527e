package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.ir.DataConstructIr;
import com.melnodor.sb.ir.parameters.JdbcDataParamsIr;

/**
 * A table backed by a JDBC connection.
 */
public class AppJDBCTable extends DataImpl implements TupleItem {
    private final TupleHandle tupleHandle;

    public AppJDBCTable(App ownerApp, DataConstructIr dataConstruct, TypecheckErrors errors) {
        super(ownerApp, dataConstruct);
        // The handle name comes from the item name; a table named orders gets
        // "AppJDBCTable_orders".
        this.tupleHandle = new TupleHandle("AppJDBCTable_" + this.getName());
        // An unresolved connection is recorded in errors rather than thrown, so construction still
        // completes.
        errors.errorIfTrue(getDataParams().connection().getLocated() == null, getDataParams().connection(), "App.JDBC.UnknownConnection", "");
    }

    /**
     * Returns the name of the JDBC connection that defines the target of the table.
     * @return The name of a JDBC connection in the StreamBase application
     * containing the {@code AppJDBCTable}.
     */
    public String getJDBCConnectionName() {
        return getDataParams().connection().get();
    }

    @Override
    public Schema getSchema() {
        // No schema is known here. getDataSchemas therefore returns a one-element array holding
        // null, not an empty array.
        return null;
    }

    @Override
    public Schema[] getDataSchemas() {
        return new Schema[] { getSchema() };
    }

    @Override
    public TupleHandle getTupleHandle() {
        return tupleHandle;
    }

    @Override
    public boolean canBeTransformedIntoParallelOperator() {
        return true;
    }

    @Override
    public <E extends Exception, O> void visit(AppItemVisitor<E,O> visitor, O visitContext) throws E {
        visitor.visitJDBC(this, visitContext);
    }

    /**
     * Returns the JDBC table parameters.
     */
    @Override
    public JdbcDataParamsIr getDataParams() {
        // The cast requires the construct to carry JDBC parameters; otherwise it throws
        // ClassCastException.
        return (JdbcDataParamsIr) super.getDataParams();
    }

    @Override
    public String describeType() {
        return "JDBC table";
    }
}
