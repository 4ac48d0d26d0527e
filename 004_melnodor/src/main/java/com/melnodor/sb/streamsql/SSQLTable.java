package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.util.Location;

/**
 * A reference to a table for use in a query in the FROM clause of a SQL query.
 * 
 * @sbapi
 */
public class SSQLTable extends SSQLAliasedTupleItem {
    private final AppQueryTable table;
    
    public static final String INTERMEDIATE_STREAM = "_SB_intermediate";
    
    /**
     * @sbapi
     */
    public SSQLTable(AppQueryTable table, String alias, Location loc) {
        super(alias);
        setLocation(loc);
        this.table = table;
    }

    /**
     * @sbapi
     */
    public AppQueryTable getTable() {
        return table;
    }

    /**
     * @sbapi
     */
    public String getName() {
        // Only the NO_ALIAS constant itself, compared by reference, selects the table's own name.
        return alias == AppQueryTable.NO_ALIAS ? table.getName() : alias;
    }

    /**
     * @sbapi
     */
    public Schema getSchema() {
        return table.getSchema();
    }

    /**
     * @sbapi
     */
    @Override
    public TupleHandle getTupleHandle() {
        // The handle comes from the table, so every alias of one table shares the same tuple
        // handle.
        return table.getTupleHandle();
    }
}
