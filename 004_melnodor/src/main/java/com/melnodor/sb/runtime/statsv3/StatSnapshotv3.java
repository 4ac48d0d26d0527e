/*
 * Gathers one module's statistics for a single cycle into four maps of v3 stat tuples and later
 * turns them into Tuples for publishing. Each add call maps the entity name to a numeric id
 * through the shared tuple manager, creates the tuple for that id the first time it appears, and
 * then sets one field on it. Later calls with the same name in the same snapshot add fields to
 * that same tuple. The list methods marshal every collected tuple with the manager's current
 * state, so they should run after all add calls for the cycle.
 */
package com.melnodor.sb.runtime.statsv3;

import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.monitor.StatTuplev3;
import com.melnodor.sb.monitor.StatsUtil;
import com.melnodor.sb.runtime.ProfileState;
import com.melnodor.sb.runtime.StatSnapshot;
import com.melnodor.sb.runtime.StatsThread;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class StatSnapshotv3 extends StatSnapshot
{
    /**
     * Each map is keyed by the id the manager returns for (moduleName, entity name), which gives
     * one tuple per entity per snapshot. They are HashMaps, so the lists built from them have no
     * defined order.
     */
    private final Map<Long, StatTuplev3> modules = new HashMap<>();
    private final Map<Long, StatTuplev3> queues = new HashMap<>();
    private final Map<Long, StatTuplev3> ops = new HashMap<>();
    private final Map<Long, StatTuplev3> streams = new HashMap<>();

    public StatSnapshotv3(String moduleName, long time, StatsThread.StatTupleManager stm, int cycle) {
        super(moduleName, time, stm, cycle);
    }

    @Override
    public void addModuleStat(String key, String name, long value) throws TupleException {
        long id = stm.toId(moduleName, name);
        // putIfAbsent keeps a tuple that already exists, so stats for the same module name
        // accumulate on one tuple instead of replacing it.
        modules.putIfAbsent(id, StatsUtil.What.MODULE.newStatTuple(cycle, time, id));
        StatTuplev3 st = modules.get(id);
        st.put(key, value);
    }

    @Override
    public void addQueueStat(String key, String name, long value) throws TupleException {
        long id = stm.toId(moduleName, name);
        queues.putIfAbsent(id, StatsUtil.What.QUEUE.newStatTuple(cycle, time, id));
        StatTuplev3 st = queues.get(id);
        st.put(key, value);
    }

    @Override
    public void addStreamStat(String key, String name, long length) throws TupleException {
        long id = stm.toId(moduleName, name);
        streams.putIfAbsent(id, StatsUtil.What.STREAM.newStatTuple(cycle, time, id));
        StatTuplev3 st = streams.get(id);
        st.put(key, length);
    }

    @Override
    public void addOperatorStat(String opName, int[] inCounts, int[] outCounts, ProfileState profileState,
            int[] profileMethodIDs, int size) throws TupleException {
        long id = stm.toId(moduleName, opName);
        ops.putIfAbsent(id, StatsUtil.What.OPERATOR.newStatTuple(cycle, time, id));
        StatTuplev3 opst = ops.get(id);
        // The size field is only stored when sendZeroStats accepts the value, so an operator tuple
        // may lack "size"; the enqueue count arrays are always stored.
        if (sendZeroStats(size)) {
            opst.put("size", (long) size);
        }
        opst.put("ienq", inCounts);
        opst.put("oenq", outCounts);

        if (profileState != null) {
            long totalTicks = 0;
            // bprh is the sum of the profiled times of only the listed methods. For example,
            // methods 3 and 5 with times 10 and 20 give 30, while btph holds the profile's overall
            // total.
            for (int methodID : profileMethodIDs) {
                totalTicks += profileState.getTime(methodID);
            }

            if (sendZeroStats(totalTicks)) {
                opst.put("bprh", totalTicks);
            }
            if (sendZeroStats(profileState.getTotalTime())) {
                opst.put("btph", profileState.getTotalTime());
            }
        }
    }

    @Override
    public List<Tuple> ops() {
        // Each operator tuple is marshalled with stm.get(), the manager's current state at the
        // moment this list is built.
        return ops.entrySet().stream()
            .map(e -> StatsUtil.What.OPERATOR.marshal(stm.get(), e.getValue()))
            .collect(Collectors.toList());
    }

    @Override
    public List<Tuple> moduleStats() {
        // Module tuples and queue tuples are returned together in one list, with all module
        // entries placed before all queue entries.
        return Stream.concat(modules.entrySet().stream()
                                 .map(e -> StatsUtil.What.MODULE.marshal(stm.get(), e.getValue())),
                             queues.entrySet().stream()
                             .map(e -> StatsUtil.What.QUEUE.marshal(stm.get(), e.getValue())))
            .collect(Collectors.toList());
    }

    @Override
    public List<Tuple> streamStats() {
        return streams.entrySet().stream()
            .map(e -> StatsUtil.What.STREAM.marshal(stm.get(), e.getValue()))
            .collect(Collectors.toList());
     
    }

    @Override
    public final String getEntityName(Tuple t) throws NullValueException, TupleException {
        StatTuplev3 st = StatsUtil.toStatTuple(t);
        // The numeric id stored in the tuple is mapped back to a name through the same manager
        // that produced it in the add methods.
        return stm.toName(st.getLong("id"));
    }

    @Override
    public final long getOperatorSize(Tuple t) throws NullValueException, TupleException {
        // The tuple is unmarshalled as an operator tuple, so this is meant only for tuples taken
        // from ops().
        StatTuplev3 st = StatsUtil.What.OPERATOR.unmarshal(t);
        return st.getLong("size");
    }
}
