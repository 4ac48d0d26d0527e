/*
 * Counts an App's items by kind. getLocalStats runs a visitor over every entry of app.items, and
 * each visit raises one or two counters of a fresh AppStats. accumulate adds another instance's
 * counters into this one, so per-app counts can be summed into a total. toString then renders
 * those totals as text.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.util.Msg;

public class AppStats {
    private int operatorCount;

    private int inputTableCount;
    private int outputTableCount;
    private int privateTableCount;
    private int jdbcTableCount;

    /**
     * Only non-input query tables are split by storage, so diskQTCount + memQTCount always equals
     * outputTableCount + privateTableCount.
     */
    private int diskQTCount;
    private int memQTCount;

    AppStats() {}

    static AppStats getLocalStats(App app) {
        AppStats stats = new AppStats();
        StatsAppItemVisitor visitor = new StatsAppItemVisitor(stats);
        for (Item item : app.items.values()) {
            // The context is null because the visitor holds its target in a field. Item kinds not
            // overridden below fall through to NoopAppItemVisitor and count nothing.
            item.visit(visitor, null);
        }
        return stats;
    }

    void accumulate(AppStats stats) {
        this.operatorCount += stats.operatorCount;
        this.inputTableCount += stats.inputTableCount;
        this.outputTableCount += stats.outputTableCount;
        this.privateTableCount += stats.privateTableCount;
        this.jdbcTableCount += stats.jdbcTableCount;
        this.diskQTCount += stats.diskQTCount;
        this.memQTCount += stats.memQTCount;
    }

    @Override
    public String toString() {
        // Placeholder {6} is the disk-plus-memory sum. For example, 2 disk and 3 memory tables
        // print Query Tables: 5, and the Shared and Private lines split the same five.
        return Msg.format("Operators: {0}\n" + "Query Tables: {6}\n"
                + "    Shared: {1}\n    Private: {2}\n    Disk: {3}\n    Memory: {4}\n"
                + "JDBC Tables: {5}", operatorCount, outputTableCount, privateTableCount,
                diskQTCount, memQTCount, jdbcTableCount, diskQTCount + memQTCount);
    }

    public String toStudioPropertyString() {
        return toString();
    }

    private static class StatsAppItemVisitor extends NoopAppItemVisitor<RuntimeException, Object> {
        private AppStats stats;

        public StatsAppItemVisitor(AppStats stats) {
            this.stats = stats;
        }

        @Override
        public void visitOperator(Operator item, Object context) {
            stats.operatorCount++;
        }

        @Override
        public void visitQueryTable(AppQueryTable item, Object context) {
            // An input table raises only the input count. Every other table is counted twice: once
            // by visibility and once by storage method.
            if (item.isInput()) {
                stats.inputTableCount++;
            } else {
                if (item.getVisibility().isSharedOutput()) {
                    stats.outputTableCount++;
                } else {
                    stats.privateTableCount++;
                }
                if (item.getStorageMethod() == StorageMethod.DISK) {
                    stats.diskQTCount++;
                } else {
                    stats.memQTCount++;
                }
            }
        }

        @Override
        public void visitJDBC(AppJDBCTable item, Object context) {
            stats.jdbcTableCount++;
        }
    }

}
