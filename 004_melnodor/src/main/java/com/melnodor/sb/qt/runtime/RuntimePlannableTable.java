/*
 * Adapts a RuntimeTable to the planner's PlannableTable view. Schemas, tuple handles and the
 * old-row tuple item are read from the wrapped table on each call. The index list is built once,
 * in the constructor. The table schema, the delegate table and the read filter are null here, and
 * visiting does nothing.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseIllegalArgumentException;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.qt.gen.PlannableTable;
import com.melnodor.sb.runtime.AppItemVisitor;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.IndexImpl;
import com.melnodor.sb.runtime.MetaDataEntry;
import com.melnodor.sb.runtime.RelationImpl;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.runtime.TableSchema;
import com.melnodor.sb.runtime.TableVisibility;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A running table seen as the planner sees tables of an application, so that queries prepared
 * while the application runs (e.g. by Java operators) are planned like the application's own:
 * same schemas, tuple handles and indexes.
 */
public class RuntimePlannableTable extends RelationImpl implements PlannableTable {

    private final RuntimeTable table;
    private final List<TableIndex> indexes;

    /**
     * The relation has no parent and visibility NONE, and is named by the table's path as a
     * string, located nowhere.
     */
    public RuntimePlannableTable(RuntimeTable table) {
        super(null, new LocatedString(table.getPath().toString(), Location.NOWHERE), table.getDescription(),
              TableVisibility.NONE);
        this.table = table;
        // Each runtime index becomes an IndexImpl with the same index number, key schema and type.
        // The list is copied once and made unmodifiable, so getIndexes never consults the table
        // again.
        List<TableIndex> list = new ArrayList<>();
        for (RuntimeIndex ri : table.getIndexes()) {
            list.add(new IndexImpl(ri.getIndexNum(), ri.getKeySchema(), ri.getType(), true, Location.NOWHERE));
        }
        this.indexes = Collections.unmodifiableList(list);
    }

    public RuntimeTable getRuntimeTable() {
        return table;
    }

    @Override
    public AppQueryTable getDelegateAppQueryTable() {
        return null;
    }

    @Override
    public Schema getSchema() {
        return table.getVisibleSchema();
    }

    @Override
    public Schema[] getDataSchemas() {
        // Builds a new one-element array on each call, holding the visible schema.
        return new Schema[] { getSchema() };
    }

    @Override
    public TableSchema getTableSchema() {
        return null;
    }

    @Override
    public TupleHandle getTupleHandle() {
        return table.getTupleHandle();
    }

    @Override
    public Schema getVisibleSchema() {
        return table.getVisibleSchema();
    }

    @Override
    public Schema getHiddenSchema() {
        return table.getHiddenSchema();
    }

    @Override
    public List<MetaDataEntry> getApplicableMetaData(int metaDataUse) {
        // Gives the table-level metadata entries filtered by the requested use, the same for every
        // runtime table.
        return MetaDataEntry.filterEntries(MetaDataEntry.TABLE_METADATA, metaDataUse);
    }

    @Override
    public TableIndex getPrimaryIndex() {
        // The first index flagged primary wins. Without one, the first index is used, and a table
        // with no indexes gives null. For example, indexes [1 not primary, 2 primary] give index
        // 2.
        for (TableIndex i : indexes) {
            if (i.isPrimary()) {
                return i;
            }
        }
        return indexes.isEmpty() ? null : indexes.get(0);
    }

    @Override
    public List<TableIndex> getIndexes() {
        return indexes;
    }

    @Override
    public TupleItem getOldTupleItem() {
        // Pairs the table's old tuple handle with its visible schema. A rejected argument is
        // rethrown unchecked because this method declares no exception.
        try {
            return TupleItemFactory.create(table.getOldTupleHandle(), table.getVisibleSchema());
        } catch (StreamBaseIllegalArgumentException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getReadFilter() {
        return null;
    }

    /**
     * The visitor is never called, so nothing under a runtime table is visited.
     */
    @Override
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E {
    }

    @Override
    public String toString() {
        return "RuntimePlannableTable[" + table.getPath() + "]";
    }
}
