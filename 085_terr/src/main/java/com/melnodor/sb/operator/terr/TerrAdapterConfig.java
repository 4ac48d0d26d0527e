/*
 * Holds the settings for running TERR engines as plain fields with defaults: embedded engine on,
 * one instance, timing off, and empty strings for the paths and engine parameters. Processor
 * affinity and environment settings can be given either as ready maps or as string tables. The
 * table setters parse and merge the rows into a new map, then hand it to the map setter, which
 * replaces the whole field.
 */
package com.melnodor.sb.operator.terr;

import com.melnodor.org.apache.commons.lang3.ArrayUtils;
import com.melnodor.sb.StreamBaseException;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class TerrAdapterConfig {
    
    public TerrAdapterConfig() {
        
    }

    /**
     * Defaults to true; the other settings below keep their defaults until a setter is called.
     */
    private boolean useStreamBaseTERR = true;

    private String terrHome = "";

    private int terrInstances = 1;

    private String terrEngineParameters = "";

    private String terrJavaHome = "";

    /**
     * Maps an instance number to the processor numbers for it; it starts empty, not null.
     */
    private Map<Integer, int[]> terrInstanceProcessAffinity = new HashMap<Integer, int[]>();

    /**
     * Unlike the string fields above, this field and the environment map start out null.
     */
    private String terrJavaOptions;

    private Map<String, String> terrEnvironment;

    /**
     * Both formats use the same pattern, where Z is a numeric zone offset such as -0800; each
     * field holds its own SimpleDateFormat object.
     */
    private SimpleDateFormat fromTerrDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");

    private SimpleDateFormat toTerrDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");

    private boolean enableTiming = false;
    
    public boolean getUseStreamBaseTERR() {
        return useStreamBaseTERR;
    }

    public void setUseStreamBaseTERR(boolean useStreamBaseTERR) {
        this.useStreamBaseTERR = useStreamBaseTERR;
    }

    public String getTERRHome() {
        return terrHome;
    }

    public void setTERRHome(String terrHome) {
        this.terrHome = terrHome;
    }

    public int getTERRInstances() {
        return terrInstances;
    }

    public void setTerrInstances(int terrInstances) {
        this.terrInstances = terrInstances;
    }

    public String getTERRJavaHome() {
        return terrJavaHome;
    }

    public void setTERRJavaHome(String terrJavaHome) {
        this.terrJavaHome = terrJavaHome;
    }

    public String getTERREngineParameters() {
        return terrEngineParameters;
    }

    public void setTERREngineParameters(String terrEngineParameters) {
        this.terrEngineParameters = terrEngineParameters;
    }

    public int[] getTERRProcessAffinity(Integer terrInstance) {
        // Returns null for an instance number that has no affinity entry.
        return terrInstanceProcessAffinity.get(terrInstance);
    }

    public Map<Integer, int[]> getTERRInstanceProcessAffinity() {
        // Returns the stored map itself, so changes made through it change this config.
        return terrInstanceProcessAffinity;
    }

    public void setTERRInstanceProcessAffinity(final Map<Integer, int[]> terrInstanceProcessAffinity) {
        this.terrInstanceProcessAffinity = terrInstanceProcessAffinity;
    }

    /*
     * Each row holds an instance number and a processor number as strings; rows sharing an instance are merged.
     */
    public void setTERRInstanceProcessAffinity(String[][] terrInstanceProcessAffinity) throws StreamBaseException {
        // A null table leaves the current affinity map untouched.
        if (terrInstanceProcessAffinity == null) {
            return;
        }

        final Map<Integer, HashSet<Integer>> terrProcessAffinityMapHash = new HashMap<Integer, HashSet<Integer>>();
        for (int x = 0; x < terrInstanceProcessAffinity.length; x++) {
            Integer instance = null;
            try {
                // A non-numeric instance or processor string is wrapped in a StreamBaseException.
                // Because nothing is stored until the end, a bad row leaves the previous map in
                // place.
                instance = Integer.parseInt(terrInstanceProcessAffinity[x][0]);
            } catch (NumberFormatException e) {
                throw new StreamBaseException(e);
            }
            // The first row seen for an instance creates its processor set, and later rows for
            // that instance add to it.
            HashSet<Integer> processors = terrProcessAffinityMapHash.get(instance);
            if (processors == null) {
                processors = new HashSet<Integer>();
                terrProcessAffinityMapHash.put(instance, processors);
            }
            try {
                // The HashSet drops a repeated processor. For example, rows
                // {"0","2"},{"0","3"},{"0","2"},{"1","2"} give 0 -> {2,3} and 1 -> {2}.
                processors.add(Integer.parseInt(terrInstanceProcessAffinity[x][1]));
            } catch (NumberFormatException e) {
                throw new StreamBaseException(e);
            }
        }

        Map<Integer, int[]> terrProcessAffinityMap = new HashMap<Integer, int[]>();
        for (Map.Entry<Integer, HashSet<Integer>> entry : terrProcessAffinityMapHash.entrySet()) {
            // Unboxes each set into an int[]. The element order follows HashSet iteration, not the
            // order of the rows.
            terrProcessAffinityMap.put(entry.getKey(), ArrayUtils.toPrimitive(entry.getValue().toArray(new Integer[0])));
        }

        // The whole map is replaced in one step, only after every row has parsed.
        setTERRInstanceProcessAffinity(terrProcessAffinityMap);
    }

    public String getTERRJavaOptions() {
        return terrJavaOptions;
    }

    public void setTERRJavaOptions(String terrJavaOptions) {
        this.terrJavaOptions = terrJavaOptions;
    }

    public Map<String, String> getTERREnvironment() {
        return terrEnvironment;
    }

    public void setTERREnvironment(Map<String, String> terrEnvironment) {
        this.terrEnvironment = terrEnvironment;
    }

    /*
     * Each row holds a name and a value; they are collected into a map.
     */
    public void setTERREnvironment(String[][] terrEnvironment) {
        // A null table keeps the previous environment map.
        if (terrEnvironment == null) {
            return;
        }

        final Map<String, String> terrEnvironmentMap = new HashMap<String, String>();
        for (int x = 0; x < terrEnvironment.length; x++) {
            // Column 0 is the name and column 1 the value. A later row with the same name
            // overwrites the earlier one.
            terrEnvironmentMap.put(terrEnvironment[x][0], terrEnvironment[x][1]);
        }
        setTERREnvironment(terrEnvironmentMap);
    }

    public SimpleDateFormat getFromTerrDateFormat() {
        return fromTerrDateFormat;
    }

    public void setFromTerrDateFormat(SimpleDateFormat fromTerrDateFormat) {
        this.fromTerrDateFormat = fromTerrDateFormat;
    }

    public SimpleDateFormat getToTerrDateFormat() {
        return toTerrDateFormat;
    }

    public void setToTerrDateFormat(SimpleDateFormat toTerrDateFormat) {
        this.toTerrDateFormat = toTerrDateFormat;
    }

    public boolean getEnableTiming() {
        return enableTiming;
    }

    public void setEnableTiming(boolean enableTiming) {
        this.enableTiming = enableTiming;
    }
}
