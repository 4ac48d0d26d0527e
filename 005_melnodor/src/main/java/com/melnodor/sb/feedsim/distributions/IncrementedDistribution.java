package com.melnodor.sb.feedsim.distributions;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution;

/**
 * Produces start, start+delta, start+2*delta, and so on as Double values, keeping each next value
 * within [min, max].
 */
public class IncrementedDistribution extends Distribution {
    private double fMinVal;
    private double fMaxVal;
    /**
     * change by this amount for each generated value
     */
    private double fDeltaVal;
    private double fStartVal;
    /**
     * When the value leaves the [min, max] range, wrap around to the
     * opposite bound instead of holding at the last value.
     */
    private boolean fCycle;
    private double fCurrentVal;
    private double fLastVal;
    
    /**
     * Fraction of time to generate null.  Between 0.0 and 1.0
     */
    private double fNullProbability;

    /**
     * Reads the range, delta, start value and null probability from the
     * model and resets the current value to the start value.
     * @param ctxt Context that this distribution is being initialized in
     */
    @Override
    public void initializeContext(FeedSimCmdLineGenerationContext ctxt) {
        FieldDistribution dist = getDistribution();
        
        fMaxVal = dist.getMaxValue();
        fMinVal = dist.getMinValue();
        fDeltaVal = dist.getDelta();
        fStartVal = dist.getStartValue();
        fCycle = dist.isCycle();
        
        fNullProbability = dist.getNullProbability();
        
        // Each initialization restarts the series at the start value.
        fCurrentVal = fStartVal;
    }
        
    
    /**
     * This is where the major work in a distribution happens.  Subclasses 
     * have almost everything they need to generate values for a field in a
     * tuple, and this function is where the simulator generates the value.
     * 
     * @param topLevelTuple Tuple for which this value is being generated.
     * @param ctxt Configuration information and state shared by all distributions.
     * @return a double value
     */
    @Override
    public Object generateFieldValue(Tuple topLevelTuple, FeedSimCmdLineGenerationContext ctxt) {
        // A null draw does not advance the series.
        if ((fNullProbability != 0) && (ctxt.random() < fNullProbability)) 
            return null;
        
        // The current value is returned and then advanced. The first call returns the start value
        // even when it lies outside the range.
        double retVal = fCurrentVal;
        fLastVal = fCurrentVal;
        fCurrentVal += fDeltaVal;
        // The range check applies only to the next value.
        if (    ( (fCurrentVal >= fMinVal ) && (fCurrentVal <= fMaxVal ) ) ) {
            //Do nothing - this is in range
        } 
        else {
            if (fCycle) {
                // When cycling, a decreasing series restarts at max and an increasing one at min.
                // For example, with min 0, max 10, delta 4 and start 0, the output is 0, 4, 8, 0,
                // 4.
                if (fDeltaVal < 0) {
                    fCurrentVal = fMaxVal;
                } else {
                    fCurrentVal = fMinVal;
                }
            } else {
                // Without cycling, the series holds at the last in-range value. The same settings
                // give 0, 4, 8, 8, 8.
                fCurrentVal = fLastVal;
            }
        }
        return new Double(retVal);
    }
}
