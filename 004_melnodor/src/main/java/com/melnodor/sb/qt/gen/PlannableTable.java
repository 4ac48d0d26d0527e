/*
 * Declares the table view that query planning works from, on top of Relation: visible and hidden
 * schemas, the primary and other indexes, metadata lookups, the old-tuple item and a read filter.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.runtime.MetaDataEntry;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.TableIndex;

import java.util.List;

/**
 * The table operations that query planning relies on.
 */
public interface PlannableTable extends Relation
{
	@Override
	TupleHandle getTupleHandle();

	Schema getVisibleSchema();
	Schema getHiddenSchema();

	@Override
	List<MetaDataEntry> getApplicableMetaData(int metaDataUse);

	@Override
	TupleItem getMetaDataTupleItem(int required);

	TableIndex getPrimaryIndex();

	List<TableIndex> getIndexes();

	TupleItem getOldTupleItem();
	
	String getReadFilter();
}
