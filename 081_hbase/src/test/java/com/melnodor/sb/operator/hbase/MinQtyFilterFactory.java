package com.melnodor.sb.operator.hbase;

import com.melnodor.sb.Tuple;

import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * The scan test's filter factory: rows whose info:qty is at least the scan tuple's minQty (all rows when it is
 * null).
 */
public class MinQtyFilterFactory implements IHBaseFilterFactory {
    @Override
    public FilterList createFilterList(Tuple parameters) throws Exception {
        FilterList filters = new FilterList();
        if (!parameters.isNull("minQty")) {
            SingleColumnValueFilter minQty = new SingleColumnValueFilter(Bytes.toBytes("info"), Bytes.toBytes("qty"),
                    CompareOperator.GREATER_OR_EQUAL, Bytes.toBytes(parameters.getInt("minQty")));
            minQty.setFilterIfMissing(true);
            filters.addFilter(minQty);
        }
        return filters;
    }
}
