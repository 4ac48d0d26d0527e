package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

public interface Relation extends Data, TupleItem {
    AppQueryTable getDelegateAppQueryTable();
    
    @Override
    Schema getSchema ();
    
    TableVisibility getVisibility();
    
    /**
     * RelationImpl returns false; only overriding implementations report themselves as input.
     */
    boolean isInput ();
    
    TableSchema getTableSchema();
    
    LocatedString getTableSchemaName();

    /**
     * Creates a TupleItem that has the given metadata fields.
     *
     * @param supportedOperations
     *            the set of supported operations, as these affect the metadata
     *            fields
     * @return a TupleItem that contains all the applicable metadata fields
     */
    TupleItem getMetaDataTupleItem (int supportedOperations);

    /**
     * Returns the list of {@link MetaDataEntry} entries that are applicable to
     * this relation, depending on how it is being accessed.
     *
     * @param supportedOperations
     *            the set of supported operations
     * @return the list of applicable metadata
     */
    List<MetaDataEntry> getApplicableMetaData (int supportedOperations);

    /**
     * RelationImpl returns an empty instance, so preloaded data comes only from implementations
     * that override it.
     */
    QueryDataParamsIr.PreloadedData getPreloadedData ();
}
