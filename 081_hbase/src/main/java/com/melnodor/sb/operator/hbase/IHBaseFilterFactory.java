package com.melnodor.sb.operator.hbase;

import com.melnodor.sb.Tuple;

import org.apache.hadoop.hbase.filter.FilterList;

/**
 * Interface used by a scan filter expression to define one or more filter constructors.
 */
public interface IHBaseFilterFactory {
		
	/**
	 * Creates a filter list with one or more filters.
	 * @param parameters Used to construct the individual filters included in the filterList, as defined by the
	 * implementing class.
	 * @return A filter list with one or more filters.
 	 * @throws Exception if the filters cannot be created
	 */
	public FilterList createFilterList(Tuple parameters) throws Exception;
}
