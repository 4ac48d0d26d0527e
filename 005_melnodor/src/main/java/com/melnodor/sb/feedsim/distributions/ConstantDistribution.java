/*
 * Returns the configured constant for every tuple, or null when no distribution or constant is
 * configured.
 */
package com.melnodor.sb.feedsim.distributions;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution;

public class ConstantDistribution extends Distribution {
    @Override
    public Object generateFieldValue(Tuple topLevelTuple, FeedSimCmdLineGenerationContext ctxt) {
        FieldDistribution dist = getDistribution();
        if (dist != null && dist.getConstantValue() != null) {
            return dist.getConstantValue();
        } else { // no constant configured
            return null;
        }
    }
    /**
     * Nothing is precomputed, so per-context setup does nothing.
     */
    @Override
    public void initializeContext(FeedSimCmdLineGenerationContext ctxt) { 
    } 
}
