package com.melnodor.sb.feedsim.distributions;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution;

/**
 * Draws values uniformly between the distribution's minimum and maximum: an Integer or Long
 * from min to max inclusive, a Double, or a Timestamp between min and max seconds from now; a Boolean
 * is true or false with equal chance. Text fields use {@link RandomByteDistribution} instead.
 */
public class RandomDistribution extends Distribution {
    private double fMinVal;
    private double fMaxVal;
    /**
     * Fraction of time to generate null.  Between 0.0 and 1.0
     */
    private double fNullProbability;

    /**
     * Reads the range and null probability from the model.
     * @param ctxt Context that this distribution is being initialized in
     */
    @Override
    public void initializeContext(FeedSimCmdLineGenerationContext ctxt) {
        FieldDistribution dist = getDistribution();
        fMinVal = dist.getMinValue();
        fMaxVal = dist.getMaxValue();
        fNullProbability = dist.getNullProbability();
    }

    /**
     * @param topLevelTuple Tuple for which this value is being generated.
     * @param ctxt Configuration information and state shared by all distributions.
     * @return a value of the field's type, or null
     */
    @Override
    public Object generateFieldValue(Tuple topLevelTuple, FeedSimCmdLineGenerationContext ctxt) {
        if ((fNullProbability != 0) && (ctxt.random() < fNullProbability))
            return null;
        switch (getDataTypeName().getValue()) {
            case 0: // bool: true or false with equal chance
                return ctxt.random() < 0.5;
            case 2: // int: whole numbers from min to max, e.g. 0 to 100 gives 101 values
                return (int) wholeValue(ctxt);
            case 5: // long
                return wholeValue(ctxt);
            case 4: // timestamp
                return Timestamp.msecs(Timestamp.TIMESTAMP, System.currentTimeMillis() + value(ctxt) * 1000.0);
            default:
                return value(ctxt);
        }
    }

    private double value(FeedSimCmdLineGenerationContext ctxt) {
        return fMinVal + ctxt.random() * (fMaxVal - fMinVal);
    }

    private long wholeValue(FeedSimCmdLineGenerationContext ctxt) {
        return (long) Math.floor(fMinVal + ctxt.random() * (Math.floor(fMaxVal - fMinVal) + 1));
    }
}
