/*
 * Gathers operator, stream and queue statistics for a management interface. Each call takes a
 * fresh stat snapshot from the main module of each container and turns the per-statistic tuples
 * into comma-separated strings or a long array. The list methods group tuples by their "name"
 * field into a fixed-width String array, picking the slot from the tuple's "what" code. sortByName
 * then turns that map into "name,v1,v2,..." strings in alphabetical order, printing empty slots as
 * 0. getBusyOperators reuses the operator map but orders it by CPU instead of by name.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.NonExistentContainerException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class StreamBaseJMXProfile implements StreamBaseJMXProfileMBean {

    private final SystemModule systemModule;

    /**
     * These widths set the length of the per-name arrays; each OP_*_INDEX below must stay under
     * numOfOpValues, because the operator arrays and getOperatorProfile's result are indexed by
     * them.
     */
    private final int numOfOpValues = 4; // Must correspond to indices below
    private final int numOfQueueValues = 4;
    private final int numOfStreamValues = 1;

    private final int OP_INPUT_INDEX = 0;
    private final int OP_OUTPUT_INDEX = 1;
    private final int OP_SIZE_INDEX = 2;
    private final int OP_CPU_INDEX = 3;

    public StreamBaseJMXProfile(SystemModule systemModule) {
        this.systemModule = systemModule;
    }

    /* (non-Javadoc)
     * @see com.melnodor.sb.runtime.StreamBaseJMXProfileMBean#listOperators()
     */
    @Override
    public String[] listOperators() throws IOException {
        return sortByName(getAllOperators());
    }

    /* (non-Javadoc)
     * @see com.melnodor.sb.runtime.StreamBaseJMXProfileMBean#getBusyOperators(java.lang.Integer)
     */
    @Override
    public String[] getBusyOperators(Integer top) throws IOException {
        HashMap<String, String[]> fullList = getAllOperators();
        ArrayList<String> sortedNames = new ArrayList<String>(fullList.size());
        ArrayList<Long> sortedCPU = new ArrayList<Long>(fullList.size());
        for (String name : fullList.keySet()) {
            // getAllOperators seeds the CPU slot with "0" for every operator, so parseLong never
            // sees null here; operators with zero CPU are left out of the busy list entirely.
            long CPU = Long.parseLong(fullList.get(name)[OP_CPU_INDEX]);
            if (CPU == 0) {
                continue;
            }
            // Keeps sortedCPU ascending by insertion: binarySearch returns a match's index or
            // -(insertionPoint)-1, which is converted back to the insertion point. Example:
            // sortedCPU [5, 20] and CPU 10 give -2, so index 1 and the list becomes [5, 10, 20]. A
            // result of -1 means insertion point 0.
            int index = Collections.binarySearch(sortedCPU, CPU);
            if (index == -1) {
                index = 0;
            } else {
                if (index < 0) {
                    index = index * -1 - 1;
                }
            }

            sortedNames.add(index, name);
            sortedCPU.add(index, CPU);
        }
        // A top of 0 means every busy operator, and a top larger than the busy count is clamped to
        // it, so the loop below never reads past the list.
        if (top == 0) {
            top = sortedNames.size();
        }
        if (sortedNames.size() < top) {
            top = sortedNames.size();
        }
        String[] ret = new String[top];
        int index = 0;
        // sortedNames is in ascending CPU order; take the busiest from the end
        for (int i = sortedNames.size() - 1; i >= sortedNames.size() - top; i--) {
            // Walks from the end of the ascending list, so the busiest operator comes first.
            // Example: 5 busy operators and top 2 visit i = 4 and then 3.
            String retString = sortedNames.get(i);
            String[] values = fullList.get(retString);
            // Appends the four values in OP_*_INDEX order, with a missing value written as "0",
            // matching the format sortByName produces.
            for (int j = 0; j < numOfOpValues; j++) {
                retString += "," + (values[j] == null ? "0" : values[j]);
            }
            ret[index++] = retString;
        }
        return ret;
    }

    private HashMap<String, String[]> getAllOperators() throws IOException {

        Container container = systemModule.getContainer();
        StatsThread.StatTupleManager stm = new StatsThread.StatTupleManager(systemModule);
        HashMap<String, String[]> ret = new HashMap<String, String[]>();

        // Covers every container registered with the system container's manager, so operators from
        // all containers end up in one map.
        for (Container c : container.getContainerManager().containers()) {
            try {
                MainModule m = c.getModule();
                StatSnapshot snapshot = m.createStatSnapshot(System.currentTimeMillis(), stm, 1);

                for (Tuple t : snapshot.ops()) {
                    String name = t.getString("name");
                    // A new operator's array starts with CPU "0"; the other slots stay null until
                    // a matching tuple arrives and are printed as "0" later.
                    if (!ret.containsKey(name)) {
                        String[] newArray = new String[numOfOpValues];
                        newArray[OP_CPU_INDEX] = "0";
                        ret.put(name, newArray);
                    }
                    String[] current = ret.get(name);
                    String what = t.getString("what");
                    // The "what" code picks the slot and unknown codes are ignored; the "bprh"
                    // value is divided by 1000 before storing, so 2500000 becomes "2500".
                    if ("ienq".equals(what)) {
                        current[OP_INPUT_INDEX] = Long.toString(t.getLong("value"));
                        ret.put(name, current);
                    } else if ("oenq".equals(what)) {
                        current[OP_OUTPUT_INDEX] = Long.toString(t.getLong("value"));
                        ret.put(name, current);
                    } else if ("size".equals(what)) {
                        current[OP_SIZE_INDEX] = Long.toString(t.getLong("value"));
                        ret.put(name, current);
                    } else if ("bprh".equals(what)) {
                        current[OP_CPU_INDEX] = Long.toString(t.getLong("value") / 1000);
                        ret.put(name, current);
                    }
                }
            } catch (Exception e) {
                Msg.debug(e);
                // A failure in any container aborts the whole operator listing, and only the
                // exception message is carried into the IOException.
                throw new IOException("StreamBaseJMXProfile: Exception getting operators: "
                        + e.getMessage());
            }
        }

        return ret;
    }

    /* (non-Javadoc)
     * @see com.melnodor.sb.runtime.StreamBaseJMXProfileMBean#listStreams()
     */
    @Override
    public String[] listStreams() throws IOException {
        Container container = systemModule.getContainer();
        StatsThread.StatTupleManager stm = new StatsThread.StatTupleManager(systemModule);
        HashMap<String, String[]> buildRet = new HashMap<String, String[]>();

        for (Container c : container.getContainerManager().containers()) {
            try {
                MainModule m = c.getModule();
                StatSnapshot snapshot = m.createStatSnapshot(System.currentTimeMillis(), stm, 1);

                List<Tuple> modTuples = snapshot.streamStats();
                Iterator<Tuple> it = modTuples.iterator();
                while (it.hasNext()) {
                    Tuple t = it.next();
                    String hashName = t.getString("name");
                    // Stream tuples name the stream by a hex hash, which is decoded and resolved
                    // through the container manager to get the qualified stream name used as the
                    // key.
                    StreamInfo si = c.getContainerManager().getStreamInfoForHash(
                            Util.fromHexString(hashName));
                    String name = si.getProps().getQualifiedName();
                    String what = t.getString("what");
                    if (!buildRet.containsKey(name)) {
                        buildRet.put(name, new String[numOfStreamValues]);
                    }
                    String[] current = buildRet.get(name);
                    // Only "stup" fills the single slot; other codes still create an entry for the
                    // stream, which is then printed with a 0.
                    if ("stup".equals(what)) {
                        current[0] = Long.toString(t.getLong("value"));
                        buildRet.put(name, current);
                    }
                }
            } catch (Exception e) {
                // Unlike the operator listing, a failing container is only logged: its remaining
                // tuples are skipped and the other containers are still listed.
                Msg.debug(e);
            }

        }
        return sortByName(buildRet);
    }

    /* (non-Javadoc)
     * @see com.melnodor.sb.runtime.StreamBaseJMXProfileMBean#listQueues()
     */

    @Override
    public String[] listQueues() throws IOException {
        Container container = systemModule.getContainer();
        StatsThread.StatTupleManager stm = new StatsThread.StatTupleManager(systemModule);
        HashMap<String, String[]> buildRet = new HashMap<String, String[]>();
        for (Container c : container.getContainerManager().containers()) {
            try {
                MainModule m = c.getModule();
                StatSnapshot snapshot = m.createStatSnapshot(System.currentTimeMillis(), stm, 1);

                for (Tuple t : snapshot.moduleStats()) {
                    String what = t.getString("what");
                    // This check runs before the name is looked up, so "mtsq" tuples never create
                    // an entry of their own.
                    if ("mtsq".equals(what)) { // skipped, not reported here
                        continue;
                    }
                    String name = t.getString("name");
                    if (!buildRet.containsKey(name)) {
                        buildRet.put(name, new String[numOfQueueValues]);
                    }
                    String[] current = buildRet.get(name);
                    // Slots 0 to 3 take "mimq", "micq", "mltq" and "mbpt"; the last two are
                    // divided by 1000 before storing.
                    if ("mimq".equals(what)) {
                        current[0] = Long.toString(t.getLong("value"));
                        buildRet.put(name, current);
                    } else if ("micq".equals(what)) {
                        current[1] = Long.toString(t.getLong("value"));
                        buildRet.put(name, current);
                    } else if ("mltq".equals(what)) {
                        current[2] = Long.toString(t.getLong("value") / 1000);
                        buildRet.put(name, current);
                    } else if ("mbpt".equals(what)) {
                        current[3] = Long.toString(t.getLong("value") / 1000);
                        buildRet.put(name, current);
                    }
                }
            } catch (Exception e) {
                Msg.debug(e);
            }
        }
        return sortByName(buildRet);
    }

    /**
     * The TreeSet gives natural String order; the array size matches because map keys are unique.
     * Example: keys "b" and "a" with values [null] and ["7"] give "a,7" then "b,0".
     */
    private String[] sortByName(HashMap<String, String[]> statMap) {
        Set<String> retTree = new TreeSet<String>();
        retTree.addAll(statMap.keySet());
        String[] ret = new String[statMap.size()];
        int index = 0;

        for (String sortedName : retTree) {
            String[] values = statMap.get(sortedName);
            String retString = sortedName;
            for (int i = 0; i < values.length; i++) {
                retString += "," + (values[i] == null ? "0" : values[i]);
            }
            ret[index++] = retString;
        }
        return ret;
    }

    /* (non-Javadoc)
     * @see com.melnodor.sb.runtime.StreamBaseJMXProfileMBean#getOperatorProfile(java.lang.String)
     */

    @Override
    public long[] getOperatorProfile(String opName) throws IOException {
        Container sysContainer = systemModule.getContainer();
        StatsThread.StatTupleManager stm = new StatsThread.StatTupleManager(systemModule);
        // The name must start with the container name and a dot, split at the first dot:
        // "default.Map1" looks in container "default".
        int index = opName.indexOf(".");
        if (index == -1) {
            String errorMsg = "StreamBaseJMXProfile: Operator name must be fully qualified including container.";
            throw new IOException(errorMsg);
        }
        String containerName = opName.substring(0, index);
        Container c = null;
        try {
            c = sysContainer.getContainerManager().getContainer(containerName);
        } catch (NonExistentContainerException e1) {
            // A missing container may throw or come back as null; both cases end in the
            // unknown-container IOException below.
            Msg.debug(e1);
        }
        if (c == null) {
            String errorMsg = "StreamBaseJMXProfile: unknown container: " + containerName;
            Msg.debug(errorMsg);
            throw new IOException(errorMsg);
        }
        long[] opStat = new long[numOfOpValues];
        int update = 0;

        try {
            MainModule m = c.getModule();
            StatSnapshot snapshot = m.createStatSnapshot(System.currentTimeMillis(), stm, 1);

            List<Tuple> opsTuples = snapshot.ops();
            Iterator<Tuple> it = opsTuples.iterator();
            // update counts matching tuples, so the scan stops after four matches even if some
            // "what" code repeats.
            while (it.hasNext() && update < numOfOpValues) {
                Tuple t = it.next();
                String name = t.getString("name");
                if (name.equals(opName)) {
                    String what = t.getString("what");
                    if ("ienq".equals(what)) {
                        update++;
                        opStat[OP_INPUT_INDEX] = t.getLong("value");
                    } else if ("oenq".equals(what)) {
                        update++;
                        opStat[OP_OUTPUT_INDEX] = t.getLong("value");
                    } else if ("size".equals(what)) {
                        update++;
                        opStat[OP_SIZE_INDEX] = t.getLong("value");
                    } else if ("bprh".equals(what)) {
                        update++;
                        opStat[OP_CPU_INDEX] = t.getLong("value") / 1000;
                    }
                }
            }
        } catch (Exception e) {
            // A snapshot failure is only logged; if it happens before any match, the caller gets
            // the unknown-operator error below.
            Msg.debug(e);
        }
        // Any single matching statistic is enough to return; slots without a matching tuple stay
        // 0.
        if (update == 0) {
            String errorMsg = "StreamBaseJMXProfile: unknown operator: " + opName;
            Msg.debug(errorMsg);
            throw new IOException(errorMsg);
        }
        return opStat;
    }
}
