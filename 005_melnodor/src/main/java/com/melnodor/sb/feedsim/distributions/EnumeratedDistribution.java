package com.melnodor.sb.feedsim.distributions;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.feedsim.model.FeedSim.DistributionEnum;
import com.melnodor.sb.feedsim.model.FeedSim.EnumerationMethod;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution;
import com.melnodor.sb.feedsim.model.FeedSim.SimDataTypeName;
import com.melnodor.sb.util.Msg;

import java.util.Random;

/**
 * Picks one of a fixed set of values, each with probability proportional to its weight.
 */
public class EnumeratedDistribution extends Distribution {

    private int     fNumRandomValues  = 0;      // number of random values to generate
    private double  fNullProbability  = 0;      // probability of null 

    private double  fWeights[];
    private Object  fValues[];
    /**
     * Running sums of the normalized weights. For example, weights 1, 1, 2 give 0.25, 0.5, 1.0.
     */
    double          fCumulativeNormWeights[];
    double          fTotalWeight;
    /**
     * Shared by all instances and not seeded from RANDOM_SEED, unlike the context's generator.
     */
    private static Random randomStringRandomizer;
    private int     fDistSize  = 0;   //size of enumerated distribution
  
    
    /**
     * Builds the enumerated values and their cumulative normalized weights,
     * either from random values or from the configured enumeration.
     * @param ctxt Context that this distribution is being initialized in
     */
    @Override
    public void initializeContext(FeedSimCmdLineGenerationContext ctxt) {
        super.initializeContext(ctxt);
        FieldDistribution dist = getDistribution();
        SimDataTypeName dataTypeName = getDataTypeName();
        int dataType = dataTypeName.getValue();

        fNullProbability = dist.getNullProbability();

        // Method 0 generates fNumRandomValues random values of the field's type, all with equal
        // weight.
        if (dist.getEnumeratedDistMethod() == EnumerationMethod.get(0)) {
            fNumRandomValues = dist.getNumRandomEnumValues();
            
            fValues = new Object[fNumRandomValues];
            fWeights = new double[fNumRandomValues]; 

            for (int x = 0; x < fNumRandomValues; x++) {
                fWeights[x] = 1.0d;
                switch (dataType) {
                    case 1 :
                        fValues[x] = new Double(ctxt.random());
                        break;
                    case 2 :
                        fValues[x] = new Integer(ctxt.getRandomGenerator().nextInt());
                        break;
                    case 3 :
                        fValues[x] = makeRandomString(dist.getBlobSize());
                        break;
                    case 5 :
                        fValues[x] = new Long(ctxt.getRandomGenerator().nextLong());
                        break;
                    // For an unlisted type code the slot stays null but still carries weight, so
                    // it can be drawn and yields null.
                    default :
                        Msg.warn("FeedSim enumerated distribution specified for unsupported field of type {0}", new Object[] {dataTypeName});
                        break;
                }
            }
        } else if (dist.getEnumeratedDistMethod() == EnumerationMethod.get(1)) {
            
            // Method 1 takes values and weights from the configured list, keeping its order.
            fDistSize = dist.getEnumeratedDist().size();
            fValues = new Object[fDistSize ];
            fWeights = new double[fDistSize]; 
            
            Object[] enums = dist.getEnumeratedDist().toArray();
            for (int i=0;i<enums.length;i++){
                DistributionEnum curObj = (DistributionEnum)enums[i];
                
                if (curObj.getWeight() != null){
                    fWeights[i] = curObj.getWeight();
                }else{
                    // A zero-weight entry gets a zero-width interval, so in practice it is never
                    // drawn.
                    fWeights[i]=0; // default is 0% weight
                }
                
                fValues[i] = curObj.getValue();
            }
        }
        
        double total = 0.0;
        
        for (int i = 0 ; i < fWeights.length ; i++) {
            total += fWeights[i];
        }
        
        fTotalWeight = total;
        
        fCumulativeNormWeights = new double[fWeights.length];
        
        for (int i = 0 ; i < fWeights.length ; i++) {
            // Each entry's interval width is weight/total. For example, weights 1 and 3 give
            // bounds 0.25 and 1.0.
            fCumulativeNormWeights[i]= ((i == 0) ? 0.0 : fCumulativeNormWeights[i-1]) + ((fWeights[i]) / fTotalWeight);
        }
        
        if (fCumulativeNormWeights.length != 0 ){
            // Pinning the last bound to exactly 1.0 stops rounding in the sum from leaving a draw
            // above every bound.
            fCumulativeNormWeights[fCumulativeNormWeights.length-1] = 1.0;
        }

    }
    
    public double[] getCumulativeNormWeights(){
        return fCumulativeNormWeights;
    }
    
    
    private static String makeRandomString (int size)
    {
        char out[] = new char[size];

        if (randomStringRandomizer == null) {
            randomStringRandomizer = new Random();
        }

        for (int i = 0 ; i < out.length ; i++) {
            out[i] = (char) ('A' + (randomStringRandomizer.nextDouble() * 25.0));
        }

        return new String (out);
    }
    
    
    /**
     * This is where the major work in a distribution happens.  Subclasses 
     * have almost everything they need to generate values for a field in a
     * tuple, and this function is where the simulator generates the value.
     * 
     * @param topLevelTuple Tuple for which this value is being generated.
     * @param ctxt Configuration information and state shared by all distributions.
     * @return Value that belongs in the tuple for this field.
     */
    @Override
    public Object generateFieldValue (Tuple topLevelTuple,
                                      FeedSimCmdLineGenerationContext ctxt) {
        // The null draw uses its own random number, taken before the value draw.
        if ((fNullProbability != 0) && (ctxt.random() < fNullProbability)) 
            return null;

        // With no configured values, the result is always null.
        if ( getCumulativeNormWeights().length == 0) {
            return null;
        }
        
        double d = ctxt.random();
        
        int x = 0;
        // The scan stops at the first bound at or above d. Since d is below 1.0 and the last bound
        // is 1.0, it stays inside the array.
        while (d > fCumulativeNormWeights[x]) {
            x++;
        }
        
        return fValues[x];
    }
}
