package com.melnodor.sb.feedsim.distributions;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution;

/**
 * Produces a list length as an Integer.
 */
public class ListSizeDistribution extends Distribution 
{
    /** If false, always return maxSize.
     * If true, return random number from minSize to maxSize.
     */
    private boolean useRandomLength = false;
    private int maxSize = 4;
    private int minSize = 1;
    
    
    /**
     * Reads the size settings from the model.
     * @param ctxt Context that this distribution is being initialized in
     */
    @Override
    public void initializeContext(FeedSimCmdLineGenerationContext ctxt) {
        FieldDistribution distribution = getDistribution();
        // List lengths reuse the model's blob size settings.
        maxSize = distribution.getBlobSize();
        minSize = distribution.getBlobMinSize();
        useRandomLength  = distribution.isUseRandomSize();
    }
        
    /**
     * This is where the major work in a distribution happens.  Subclasses 
     * have almost everything they need to generate values for a field in a
     * tuple, and this function is where the simulator generates the value.
     * 
     * @param topLevelTuple Top Level Tuple for which this value is being generated.
     * @param ctxt Configuration information and state shared by all distributions.
     * @return the list size as an Integer
     */
    @Override
    public Object generateFieldValue(Tuple topLevelTuple, FeedSimCmdLineGenerationContext ctxt) 
    {
        
        int size;
        // In random mode the size is uniform over minSize to maxSize inclusive. For example, 1 and
        // 4 give random(4)+1, so 1 to 4. If random mode is off, or minSize is not below maxSize,
        // the size is always maxSize.
        if (useRandomLength && minSize < maxSize) {
            size = ctxt.random(maxSize-minSize+1) + minSize;
        } else {
            size = maxSize;
        }
        
        return size;
    }
}
