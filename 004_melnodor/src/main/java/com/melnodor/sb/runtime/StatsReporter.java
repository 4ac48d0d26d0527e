package com.melnodor.sb.runtime;

/**
 * Provides a description of an operator or mechanism for statistics output.
 */
public interface StatsReporter {

    /** Creates a short brief description to be used in the statistics output. 
     * 
     * @return <code>String</code> - A short brief description to the stats reporter. 
     */
    public String getStatsDescription();
}
