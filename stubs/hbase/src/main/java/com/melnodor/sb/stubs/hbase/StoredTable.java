// Stand-in for an HBase table's regions: the rows of one table in memory (row -> family -> qualifier -> versions,
// newest first), written by Put and Delete and read by Get and Scan with their families, columns, time range,
// versions and filters (the client library's own Filter classes, evaluated here as a region server does).
package com.melnodor.sb.stubs.hbase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentSkipListMap;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.metrics.ScanMetrics;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.io.TimeRange;
import org.apache.hadoop.hbase.regionserver.NoSuchColumnFamilyException;
import org.apache.hadoop.hbase.util.Bytes;

final class StoredTable {
    final TableDescriptor descriptor;
    volatile boolean enabled = true;
    private final NavigableMap<byte[], NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>>> rows =
            new ConcurrentSkipListMap<>(Bytes.BYTES_COMPARATOR);

    StoredTable(TableDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    synchronized void put(Put put) throws IOException {
        long now = System.currentTimeMillis();
        for (Map.Entry<byte[], List<Cell>> family : put.getFamilyCellMap().entrySet()) {
            checkFamily(family.getKey());
            for (Cell c : family.getValue()) {
                long ts = c.getTimestamp() == HConstants.LATEST_TIMESTAMP ? now : c.getTimestamp();
                rows.computeIfAbsent(put.getRow(), r -> new ConcurrentSkipListMap<>(Bytes.BYTES_COMPARATOR))
                        .computeIfAbsent(family.getKey(), f -> new ConcurrentSkipListMap<>(Bytes.BYTES_COMPARATOR))
                        .computeIfAbsent(CellUtil.cloneQualifier(c), q -> new ConcurrentSkipListMap<>(Collections.reverseOrder()))
                        .put(ts, CellUtil.cloneValue(c));
                // the family keeps its newest versions only
                NavigableMap<Long, byte[]> versions = rows.get(put.getRow()).get(family.getKey()).get(CellUtil.cloneQualifier(c));
                while (versions.size() > descriptor.getColumnFamily(family.getKey()).getMaxVersions()) {
                    versions.pollLastEntry();
                }
            }
        }
    }

    synchronized void delete(Delete delete) throws IOException {
        NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> row = rows.get(delete.getRow());
        if (row == null) {
            return;
        }
        // Deletes here remove the stored versions outright, so a later Put at or before the
        // delete's time stamp is visible again, unlike HBase, whose delete marker keeps hiding
        // such Puts until a major compaction.
        if (delete.getFamilyCellMap().isEmpty()) {
            // the whole row, every version up to the delete's time stamp
            for (NavigableMap<byte[], NavigableMap<Long, byte[]>> family : row.values()) {
                for (NavigableMap<Long, byte[]> versions : family.values()) {
                    versions.tailMap(delete.getTimestamp(), true).clear();
                }
            }
        }
        for (Map.Entry<byte[], List<Cell>> family : delete.getFamilyCellMap().entrySet()) {
            checkFamily(family.getKey());
            NavigableMap<byte[], NavigableMap<Long, byte[]>> columns = row.get(family.getKey());
            for (Cell c : columns == null ? Collections.<Cell>emptyList() : family.getValue()) {
                long ts = c.getTimestamp();
                switch (c.getType()) {
                case DeleteFamily:
                    for (NavigableMap<Long, byte[]> versions : columns.values()) {
                        versions.tailMap(ts, true).clear();
                    }
                    break;
                case DeleteColumn:
                    NavigableMap<Long, byte[]> all = columns.get(CellUtil.cloneQualifier(c));
                    if (all != null) {
                        all.tailMap(ts, true).clear();
                    }
                    break;
                // A DeleteFamilyVersion cell also lands here, so only the column matching its
                // qualifier loses that version, unlike HBase, which removes that version from
                // every column of the family.
                default:
                    // one version: the given one, or the newest
                    NavigableMap<Long, byte[]> versions = columns.get(CellUtil.cloneQualifier(c));
                    if (versions != null && !versions.isEmpty()) {
                        versions.remove(ts == HConstants.LATEST_TIMESTAMP ? versions.firstKey() : ts);
                    }
                }
            }
        }
        row.values().forEach(family -> family.values().removeIf(Map::isEmpty));
        row.values().removeIf(Map::isEmpty);
        if (row.isEmpty()) {
            rows.remove(delete.getRow());
        }
    }

    /**
     * The Get's families are not checked, so an unknown family gives an empty or partial Result,
     * unlike HBase, which throws NoSuchColumnFamilyException.
     */
    Result get(Get get) throws IOException {
        NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> row = rows.get(get.getRow());
        if (row == null) {
            return Result.EMPTY_RESULT;
        }
        Filter filter = get.getFilter();
        if (filter != null) {
            filter.reset();
        }
        return read(get.getRow(), row, get.getFamilyMap(), get.getTimeRange(), get.getMaxVersions(), filter);
    }

    ResultScanner scan(Scan scan) throws IOException {
        for (byte[] family : scan.getFamilyMap().keySet()) {
            checkFamily(family);
        }
        byte[] start = scan.getStartRow(), stop = scan.getStopRow();
        NavigableMap<byte[], NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>>> range = rows;
        if (start.length > 0) {
            range = range.tailMap(start, scan.includeStartRow());
        }
        if (stop.length > 0) {
            range = range.headMap(stop, scan.includeStopRow());
        }
        // All rows are read up front, and isReversed, the limit and batching are ignored, so rows
        // always come whole and in ascending order, unlike HBase, which honours all three.
        List<Result> results = new ArrayList<>();
        Filter filter = scan.getFilter();
        for (Map.Entry<byte[], NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>>> row : range.entrySet()) {
            if (filter != null) {
                filter.reset();
                if (filter.filterAllRemaining()) {
                    break;
                }
            }
            Result r = read(row.getKey(), row.getValue(), scan.getFamilyMap(), scan.getTimeRange(), scan.getMaxVersions(), filter);
            if (!r.isEmpty()) {
                results.add(r);
            }
        }
        Iterator<Result> it = results.iterator();
        return new ResultScanner() {
            @Override
            public Result next() {
                return it.hasNext() ? it.next() : null;
            }

            @Override
            public void close() {
            }

            @Override
            public boolean renewLease() {
                return true;
            }

            @Override
            public ScanMetrics getScanMetrics() {
                // Always null here, while HBase returns the collected metrics when the Scan
                // enables scan metrics.
                return null;
            }
        };
    }

    private void checkFamily(byte[] family) throws NoSuchColumnFamilyException {
        if (!descriptor.hasColumnFamily(family)) {
            throw new NoSuchColumnFamilyException("Column family " + Bytes.toString(family) + " does not exist in "
                    + descriptor.getTableName());
        }
    }

    private static Result read(byte[] key, NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> row,
            Map<byte[], NavigableSet<byte[]>> families, TimeRange time, int maxVersions, Filter filter) throws IOException {
        List<Cell> cells = new ArrayList<>();
        for (Map.Entry<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> family : row.entrySet()) {
            if (!families.isEmpty() && !families.containsKey(family.getKey())) {
                continue;
            }
            NavigableSet<byte[]> qualifiers = families.get(family.getKey());
            for (Map.Entry<byte[], NavigableMap<Long, byte[]>> column : family.getValue().entrySet()) {
                if (qualifiers != null && !qualifiers.isEmpty() && !qualifiers.contains(column.getKey())) {
                    continue;
                }
                int n = 0;
                for (Map.Entry<Long, byte[]> version : column.getValue().entrySet()) {
                    if (time.withinTimeRange(version.getKey()) && n++ < maxVersions) {
                        cells.add(new KeyValue(key, family.getKey(), column.getKey(), version.getKey(), version.getValue()));
                    }
                }
            }
        }
        if (filter == null || cells.isEmpty()) {
            return Result.create(cells);
        }
        if (filter.filterRowKey(cells.get(0))) {
            return Result.EMPTY_RESULT;
        }
        List<Cell> kept = new ArrayList<>();
        Cell skipColumn = null;
        for (Cell c : cells) {
            if (skipColumn != null && CellUtil.matchingColumn(c, skipColumn)) {
                continue;
            }
            skipColumn = null;
            Filter.ReturnCode code = filter.filterCell(c);
            if (code == Filter.ReturnCode.NEXT_ROW) {
                break;
            }
            if (code == Filter.ReturnCode.INCLUDE || code == Filter.ReturnCode.INCLUDE_AND_NEXT_COL
                    || code == Filter.ReturnCode.INCLUDE_AND_SEEK_NEXT_ROW) {
                kept.add(filter.transformCell(c));
            }
            if (code == Filter.ReturnCode.INCLUDE_AND_SEEK_NEXT_ROW) {
                break;
            }
            if (code == Filter.ReturnCode.NEXT_COL || code == Filter.ReturnCode.INCLUDE_AND_NEXT_COL) {
                skipColumn = c;
            }
        }
        filter.filterRowCells(kept);
        if (filter.hasFilterRow() && filter.filterRow()) {
            return Result.EMPTY_RESULT;
        }
        return Result.create(kept);
    }
}
