package com.melnodor.sb.expr.functions;

import java.io.Serializable;

/**
 * Implements the function for calculating the compound annual growth rate
 * 
 */
public class CompoundInterest implements Serializable {

	/**
     * Maximum number of approximation iterations
     */
    static final int MAX_INTERATIONS = 1000;

    /**
     * Accuracy required for the approximation
     */
    static final double ACCURACY = 0.0001;


    /**
     * Implements the function for calculating the compound annual growth rate
     *  
     * @param principalValue principal value of the investment 
     * @param matureValue value of the investment at maturity
     * @param numberOfPeriods number of periods the investment was held
     * @return the compound annual growth rate specified by the original inputs
     */

    public static double compute(double principalValue, double matureValue, double numberOfPeriods) {
        return compute(principalValue,matureValue,numberOfPeriods,Double.NaN);   
    }
    
    /**
     * Implements the function for calculating the compound annual growth rate
     *  
     * @param principalValue principal value of the investment 
     * @param matureValue value of the investment at maturity
     * @param numberOfPeriods number of periods the investment was held
     * @param guess the starting guess for approximating the growth rate
     * @return the compound annual growth rate specified by the original inputs
     */

    public static double compute(double principalValue, double matureValue, double numberOfPeriods, double guess) {
        //Use a minimal growth factor to check whether a meaningful rate exists
        double examine_value = 1.00001;

        //value of the investment at the minimal growth factor
        double t_value = principalValue * Math.pow(examine_value, numberOfPeriods);

        // If even a 0.001% growth per period overshoots matureValue, the result is 0. This
        // includes every case where the value fell, so no negative rate is ever returned.
        if (t_value > matureValue) {
            //return 0
            return 0.0;
        }

        double rate;
        // The iteration works on the growth factor 1 + rate, not the rate. Without a guess it
        // starts at 1.01, i.e. 1%.
        if (!Double.isNaN(guess))
            rate = guess+1;
        else 
            rate = 1.01;
        
        //start derive
        int i = 0;
        // Newton iteration on principalValue * rate^n = matureValue. ACCURACY is an absolute error
        // in the same units as the values.
        while (i < MAX_INTERATIONS) {
            //get the value estimate with the current rate
            t_value = principalValue * Math.pow(rate, numberOfPeriods);

            //get the difference between ideal value and estimate value
            double diff = matureValue - t_value;

            //is this diff less than the accuracy
            if (Math.abs(diff) < ACCURACY) {
                // Example: principal 100, mature 121 and 2 periods converge to a factor of 1.1, so
                // 0.1 is returned.
                return rate - 1;
            }
            //get the derivative in respect to rate
            double derivative = principalValue * numberOfPeriods * Math.pow(rate, numberOfPeriods - 1);

            //new value of rate
            rate  += (diff / derivative);
            //increase counter
            i++;
        }

        // NaN signals that no rate was found within MAX_INTERATIONS steps.
        return Double.NaN;
    }
    
    
}
