/*
 * Counts the operators, query tables and JDBC tables among an App's items. getLocalStats walks
 * each item with a visitor that increments the counters of one new AppStats, and accumulate adds
 * another AppStats' counts into this one, field by field, so counts from several Apps can be
 * summed.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.util.Msg;

/** Statistics collected from the items of an application */
public class AppStats {
    private int operatorCount;
    private int inputTableCount;
    private int outputTableCount;
    private int privateTableCount;
    private int jdbcTableCount;
    private int diskQTCount;
    private int memQTCount;

    //package visibility ctor
    AppStats() {
    }

    static AppStats getLocalStats(App app) {
        AppStats stats = new AppStats();
        StatsAppItemVisitor visitor = new StatsAppItemVisitor(stats);
        for(Item item : app.items.values()) {
            item.visit(visitor,null);
        }
        return stats;
    }

    /**
     * Only this object changes; the argument's counts stay as they were.
     */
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
        // The Query Tables total is argument {6}, disk plus memory. With 2 disk and 3 memory
        // tables it prints 5, and input tables never enter that sum.
        return Msg.format("Operators: {0}\nQuery Tables: {6}\n    Shared: {1}\n    Private: {2}\n    Disk: {3}\n    Memory: {4}\nJDBC Tables: {5}",
            operatorCount,
            outputTableCount,
            privateTableCount,
            diskQTCount,
            memQTCount,
            jdbcTableCount,
            (diskQTCount+memQTCount));
    }

    public String toStudioPropertyString() {
        return toString();
    }

    /**
     * Writes straight into the AppStats passed to its constructor, so every item visited through
     * one visitor adds to the same counts.
     */
    private static class StatsAppItemVisitor extends NoopAppItemVisitor<RuntimeException, Object> {

        private AppStats stats;

        public StatsAppItemVisitor(AppStats stats) {
            this.stats = stats;
        }

        @Override
        public void visitOperator(Operator item, Object context) {
            ++(stats.operatorCount);
        }

        @Override
        public void visitQueryTable(AppQueryTable item, Object context) {
            // An input table only raises inputTableCount. A private disk table that is not input
            // raises both privateTableCount and diskQTCount by one.
            if(item.isInput()) {
                ++(stats.inputTableCount);
            } else {
                if(item.getVisibility().isSharedOutput()) {
                    ++(stats.outputTableCount);
                } else {
                    ++(stats.privateTableCount);
                }

                if(item.getStorageMethod()==StorageMethod.DISK) {
                    ++(stats.diskQTCount);
                } else {
                    ++(stats.memQTCount);
                }
            }
        }

        @Override
        public void visitJDBC(AppJDBCTable item, Object context) {
            ++(stats.jdbcTableCount);
        }
    }

}
