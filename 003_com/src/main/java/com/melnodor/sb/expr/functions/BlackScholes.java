/*
 * Prices options and their greeks with the Black-Scholes formulas, including a continuous dividend
 * yield q and a risk-free rate r. The public compute methods turn an exercise time, given either
 * as an absolute timestamp or as an interval from now, into a whole-day time to expiry in years.
 * They then dispatch on the call-type name to one static formula method. Every formula gets d1
 * from SafeD1, which puts ±vHigh or 0 in its place when volatility or time is zero. The formulas
 * use NormalCDF and NormalDF for the normal distribution. The implied-volatility methods run a
 * Newton search bounded by MAX_ITERATIONS and ACCURACY, which are read from system properties with
 * defaults of 100 and 0.0001.
 */
package com.melnodor.sb.expr.functions;

import com.melnodor.sb.runtime.TimestampOps;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Black-Scholes option pricing and its greeks.
 */
public class BlackScholes {

	// Calibration parameters
	/* package */ static final int MAX_ITERATIONS = Util.getIntSystemProperty("streambase.function.blackscholes.max-iterations", 100);
    /* package */ static final double ACCURACY = Util.getDoubleSystemProperty("streambase.function.blackscholes.accuracy", 0.0001);
	
	// Special Version names
    private static final String CALL = "Call";
    private static final String PUT = "Put";
    private static final String IMPLIED_VOLATILITY_CALL = "ImpliedVolatilityCall";
    private static final String IMPLIED_VOLATILITY_PUT = "ImpliedVolatilityPut";
    private static final String DELTA_CALL = "DeltaCall";
    private static final String DELTA_PUT = "DeltaPut";
    private static final String GAMMA = "Gamma";
    private static final String GAMMA_CALL = "GammaCall";
    private static final String GAMMA_PUT = "GammaPut";
    private static final String VEGA = "Vega";
    private static final String VEGA_CALL = "VegaCall";
    private static final String VEGA_PUT = "VegaPut";
    private static final String THETA_CALL = "ThetaCall";
    private static final String THETA_PUT = "ThetaPut";
    private static final String RHO_CALL = "RhoCall";
    private static final String RHO_PUT = "RhoPut";
    
    /**
     * Both branches end in the eight-argument compute, with the current time as the deal date.
     */
    public static double compute(String inpCallType, double inpUnderlying,  double inpStrike, double inpDividendYield, double inpRiskFreeRate, double inpVolatility, long exerciseDateOrInterval) throws EvalException {
    	// special treatment for interval
    	if(TimestampOps.Timestamp_getType(exerciseDateOrInterval) == 1L) {
    		// An interval is made absolute by adding its milliseconds to now's and keeping now's
    		// type tag. Expiry is therefore measured from the same instant that is passed as the
    		// deal date.
    		long nowTime = TimestampOps.Timestamp_now_default();
    		long thenTime = TimestampOps.Timestamp_msecs(
    				TimestampOps.Timestamp_getType(nowTime), 
    				TimestampOps.Timestamp_toMsecs(nowTime) + TimestampOps.Timestamp_toMsecs(exerciseDateOrInterval));
    		return compute(inpCallType, inpUnderlying,  inpStrike,inpDividendYield,	inpRiskFreeRate,inpVolatility,
    				thenTime, nowTime);
    	}
   		return compute(inpCallType, inpUnderlying,  inpStrike,inpDividendYield,	inpRiskFreeRate,inpVolatility,
   				exerciseDateOrInterval,TimestampOps.Timestamp_now_default());
    }

	/**
	 * Truncates to midnight in the JVM's default time zone and returns plain milliseconds. The
	 * shown code only subtracts two such results from each other.
	 */
	private static long getBeginningOfDay(long t) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(TimestampOps.Timestamp_toMsecs(t));
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}
	
    /** compute black-scholes
     * 
     * @param inpCallType
     * @param inpUnderlying
     * @param inpStrike
     * @param inpDividendYield
     * @param inpRiskFreeRate
     * @param inpVolatility
     * @param exerciseDate
     * @param dealDate
     * @return the value selected by the call type
     * @throws EvalException
     */
    public static double compute(String inpCallType, double inpUnderlying,  double inpStrike, double inpDividendYield, double inpRiskFreeRate, double inpVolatility, long exerciseDate, long dealDate) throws EvalException {
		// Calculate delta t which is expressed in years

		// Take timestamps to start of day
    	long exerciseDateStart = getBeginningOfDay(exerciseDate);
    	long dealDateStart = getBeginningOfDay(dealDate);

		// Both dates are truncated to midnight first, so the time of day never changes the day
		// count. A deal made any time on the exercise day gives zero days.
		long ms = exerciseDateStart - dealDateStart;
		// account for DST
		long days = (ms + 2 * 3600 * 1000L) / (24*3600*1000L);
		// The two hours added before the integer division absorb a DST shift: a 23-hour gap gives
		// (23+2)/24 = 1 day, and a 25-hour gap gives 27/24 = 1 day. Only a negative gap is
		// rejected. Equal days give t = 0, which the formula methods special-case.
		if(ms < 0) {
			throw new EvalException("exercise date earlier than current date");
		}
		// A year counts as 365 days, so 73 days gives t = 0.2.
		double years = days / 365.0;
        
    	// Names are matched exactly and case-sensitively. Null or any unlisted string reaches the
    	// final else and throws EvalException.
    	if(CALL.equals(inpCallType)) {
        	return BlackScholesCall(inpUnderlying, inpStrike, inpDividendYield, inpRiskFreeRate, inpVolatility, years);        	    		
    	}
    	else if(PUT.equals(inpCallType)) {
        	return BlackScholesPut(inpUnderlying, inpStrike, inpDividendYield, inpRiskFreeRate, inpVolatility, years);        	    		
    	}
    	else if(IMPLIED_VOLATILITY_CALL.equals(inpCallType)) {
        	// For both implied-volatility names, inpVolatility is passed in the price position. It
        	// carries the observed option price, and the result is a volatility rather than a
        	// price.
        	return BlackScholesImpliedVolatilityCall(inpUnderlying, inpStrike, inpDividendYield, inpRiskFreeRate, inpVolatility, years);        	    		
    	}
    	else if(IMPLIED_VOLATILITY_PUT.equals(inpCallType)) {
        	return BlackScholesImpliedVolatilityPut(inpUnderlying, inpStrike, inpDividendYield, inpRiskFreeRate, inpVolatility, years);        	    		
    	}
    	else if(DELTA_CALL.equals(inpCallType)) {
        	return BlackScholesDeltaCall(inpUnderlying, inpStrike, inpDividendYield, inpRiskFreeRate, inpVolatility, years);        	    		
    	}
    	else if(DELTA_PUT.equals(inpCallType)) {
        	return BlackScholesDeltaPut(inpUnderlying, inpStrike, inpDividendYield, inpRiskFreeRate, inpVolatility, years);        	    		
    	}
    	else if(GAMMA.equals(inpCallType) || GAMMA_CALL.equals(inpCallType) || GAMMA_PUT.equals(inpCallType)) {
        	// Gamma and vega are the same for calls and puts, so all three names of each map to
        	// the one call-side method.
        	return BlackScholesCallGamma(inpUnderlying, inpStrike, inpDividendYield, inpRiskFreeRate, inpVolatility, years);        	    		
    	}
    	else if(VEGA.equals(inpCallType) || VEGA_CALL.equals(inpCallType) || VEGA_PUT.equals(inpCallType)) {
        	return BlackScholesCallVega(inpUnderlying, inpStrike, inpDividendYield, inpRiskFreeRate, inpVolatility, years);        	    		
    	}
    	else if(THETA_CALL.equals(inpCallType)) {
        	return BlackScholesThetaCall(inpUnderlying, inpStrike, inpDividendYield, inpRiskFreeRate, inpVolatility, years);        	    		
    	}
    	else if(THETA_PUT.equals(inpCallType)) {
        	return BlackScholesThetaPut(inpUnderlying, inpStrike, inpDividendYield, inpRiskFreeRate, inpVolatility, years);        	    		
    	}
    	else if(RHO_CALL.equals(inpCallType)) {
        	return BlackScholesRhoCall(inpUnderlying, inpStrike, inpDividendYield, inpRiskFreeRate, inpVolatility, years);        	    		
    	}
    	else if(RHO_PUT.equals(inpCallType)) {
        	return BlackScholesRhoPut(inpUnderlying, inpStrike, inpDividendYield, inpRiskFreeRate, inpVolatility, years);        	    		
    	}
    	else {
    		throw new EvalException(Msg.format("Invalid call type {0}", inpCallType));
    	}
    }	
    
    /**
     * Standard normal density exp(-y²/2)/√(2π). Gamma, vega, theta and the Newton step in the
     * implied-volatility search all use it.
     */
    static double NormalDF(double y) {
        // Normal density function
        return Math.exp(-0.5 * y * y) / Math.sqrt(2 * Math.PI);
    }
    /**
     * Coefficients of the numerator polynomial (seven terms) and the denominator polynomial (eight
     * terms) that NormalCDF evaluates while |z| is below cutoff.
     */
    static final double[] pCoefficients = new double[] {220.2068679123761, 221.2135961699311, 112.0792914978709, 33.912866078383, 6.37396220353165, 0.7003830644436881, 0.03526249659989109};
    static final double[] qCoefficients  = new double[] {440.4137358247522, 793.8265125199484, 637.3336333788311, 296.5642487796737, 86.78073220294608, 16.0641775792069, 1.755667163182642, 0.08838834764831845};
    static final double cutoff = 7.071;
    static final double root2pi = Math.sqrt(2 * Math.PI);
    /**
     * vHigh stands in for an infinite d1 in SafeD1. Because NormalCDF returns 1 above 37 and 0
     * below -37, N(±vHigh) is exactly 1 or 0. vvHigh stands in for an unbounded gamma or theta
     * term.
     */
    static final double vHigh = 100;
    static final double vvHigh = 1e30;
    
    /**
     * Computes the upper-tail probability for |z| and then reflects it: for negative z that tail
     * is the answer, otherwise one minus the tail is.
     */
    static double NormalCDF (double z) {
        double expntl = 0;
        double pdf = 0;
    
        // Normal cumulative distribution function for z = -inf to z

        // Special cases for number that are too large in absolute value
        // The cutoff values may need to change depending on the
        // processor and how much precision is desired
        if   (z > 37)  return 1;
        if   (z < -37) return 0;
    
        // z retains its sign and zabs is non-negative
        double zabs = Math.abs(z);
        expntl = Math.exp(-0.5 *zabs * zabs);
        // pdf is used only by the continued-fraction branch at or beyond cutoff.
        pdf = expntl / root2pi;
    
        double probability;
        // Below cutoff the tail is exp(-zabs²/2) times the ratio of the two polynomials in zabs.
        // Each polynomial is evaluated in nested form from its highest coefficient down.
        if (zabs < cutoff) probability= expntl * (((((((pCoefficients[6]*zabs + pCoefficients[5])*zabs + pCoefficients[4])*zabs
            + pCoefficients[3])*zabs + pCoefficients[2])*zabs + pCoefficients[1])*zabs
            + pCoefficients[0]) / (((((((qCoefficients[7]*zabs + qCoefficients[6])*zabs  + qCoefficients[5])*zabs
            + qCoefficients[4])*zabs  + qCoefficients[3])*zabs + qCoefficients[2])*zabs
            + qCoefficients[1])*zabs + qCoefficients[0])) ;
        else probability= pdf / (zabs + 1.0 / (zabs + 2.0 / (zabs + 3.0 / (zabs + 4.0 / (zabs + 0.65)))));
    
        // At z = 0 the ratio is pCoefficients[0]/qCoefficients[0] = 0.5, so either side of the
        // reflection returns 0.5.
        if (z < 0) return probability;
        else probability= 1.0-probability;
        
        return probability;
    }

    /**
     * Returns d1 = (ln(s/x) + (r - q + σ²/2)t)/(σ√t), or a sentinel where that division or
     * logarithm cannot be taken.
     */
    static double SafeD1(double s, double x, double q, double r, double sigma, double t) {
        double safed1 = 0;
        if((sigma == 0) || (t == 0)) {
            // The d1 computation involves divide by zero - so we have to be careful
            double s0 = s * Math.exp((r - q + sigma * sigma/2) * t);
            if(s0 > x) {
                safed1 = vHigh;
            }
            else if(s0 < x) {
                safed1 = -vHigh;
            }
            else if(s0 == x) {
                safed1 = 0;
            }
        }
        else {
            // true value of d1 from Black Scholes paper
            if(x == 0) {
                // A zero strike would make ln(s/x) infinite, so d1 is taken as +vHigh.
                safed1 = vHigh;
            }
            else {
                safed1 = (Math.log(s/x) + (r - q + sigma * sigma /2) * t) / (sigma * Math.sqrt(t));                    
            }
        }
        return safed1;
    }

    /* package */ static double BlackScholesImpliedVolatilityCall(double s, double x, double q, double r, double optionPrice, double t) throws EvalException {
        // If the price at the tiny volatility sigmaLow is already above the observed price, the
        // search is skipped and 0 is returned.
        double sigmaLow = 0.0001;
        double price = BlackScholesCall(s, x, q, r, sigmaLow, t);
        if(price > optionPrice) {
            return 0;
        }
        
        double t_sqrt = Math.sqrt(t);
        // temp is the sigma-independent part of vega, s·√t·e^(−qt), computed once outside the
        // loop.
        double temp = s * t_sqrt * Math.exp(-q * t);
        
        // Newton search from sigma = 0.5. Each step adds (observed − model price)/vega to sigma.
        // It returns as soon as the price error is within ACCURACY and throws after MAX_ITERATIONS
        // steps without reaching it.
        double sigma = 0.5;
        for(int i = 0; i < MAX_ITERATIONS; ++i) {
            price = BlackScholesCall(s, x, q, r, sigma, t);
            double diff = optionPrice-price;
            if(Math.abs(diff) < ACCURACY) {
                return sigma;
            }
            
            double d1 = SafeD1(s, x, q, r, sigma, t);
            double vega = temp * NormalDF(d1);
            
            sigma = sigma + (diff / vega);
        }
        
        throw new EvalException("Implied Volatility can't be obtained");
    }

    /* package */ static double BlackScholesImpliedVolatilityPut(double s, double x, double q, double r, double optionPrice, double t) throws EvalException {
        double sigmaLow = 0.0001;
        // Same search as the call version, with the put price as the model. Vega is the same for
        // puts, so the step formula is unchanged.
        double price = BlackScholesPut(s, x, q, r, sigmaLow, t);
        if(price > optionPrice) {
            return 0;
        }
        
        double t_sqrt = Math.sqrt(t);
        double temp = s * t_sqrt * Math.exp(-q * t);
        
        double sigma = 0.5;
        for(int i = 0; i < MAX_ITERATIONS; ++i) {
            price = BlackScholesPut(s, x, q, r, sigma, t);
            double diff = optionPrice-price;
            if(Math.abs(diff) < ACCURACY) {
                return sigma;
            }
            
            double d1 = SafeD1(s, x, q, r, sigma, t);
            double vega = temp * NormalDF(d1);
            
            sigma = sigma + (diff / vega);

        }
        throw new EvalException("Implied Volatility can't be obtained");            
    }

    /* package */ static double BlackScholesDeltaCall(double s, double x, double q, double r, double sigma, double t) {
        double d1 = SafeD1(s, x, q, r, sigma, t);
        // Call delta is e^(−qt)·N(d1), which lies in [0, e^(−qt)].
        double blackScholesDeltaCall = Math.exp(-q * t) * NormalCDF(d1);
        return blackScholesDeltaCall;
    }

    /* package */ static double BlackScholesDeltaPut(double s, double x, double q, double r, double sigma, double t) {
        double d1 = SafeD1(s, x, q, r, sigma, t);                
        // Put delta is the call delta minus e^(−qt), so it lies in [−e^(−qt), 0].
        double blackScholesDeltaPut = Math.exp(-q * t) * (NormalCDF(d1) - 1);
        return blackScholesDeltaPut;
    }

    /* package */ static double BlackScholesCallGamma(double s, double x, double q, double r, double sigma, double t) {
        double d1 = SafeD1(s, x, q, r, sigma, t);
        double BlackScholesCallGamma;
        // At zero sigma or time, a sentinel d1 of ±vHigh gives gamma 0. A d1 of 0 means the
        // forward sits exactly at the strike, and gamma is reported as vvHigh.
        if((sigma == 0) || (t == 0)) {
            // The d1 computation involves divide by zero - so we have to be careful
            if((d1 == vHigh) || (-d1 == vHigh)) {
                BlackScholesCallGamma = 0;
            }
            else {
                BlackScholesCallGamma = vvHigh;
            }
        }
        else {
            // compute regular way
            BlackScholesCallGamma = Math.exp(-q * t) * NormalDF(d1) / (s * sigma * Math.sqrt(t));
        }
        return BlackScholesCallGamma;
    }

    /* package */ static double BlackScholesThetaCall(double s, double x, double q, double r, double sigma, double t) {
        double d1 = SafeD1(s, x, q, r, sigma, t);
        // With t = 0 the sigma·√t term is 0, so d2 equals d1, including a sentinel value.
        double d2 = d1 - sigma * Math.sqrt(t);

        double a;
        
        // Only t = 0 is special-cased. With sigma = 0 and t > 0, the regular formula already gives
        // 0 because it multiplies by sigma. At t = 0, -vvHigh results only when d1 is 0 and sigma
        // is nonzero.
        if(t == 0) {
            // The d1 computation involves divide by zero - so we have to be careful
            if((d1 == vHigh) || (-d1 == vHigh) || (sigma == 0)) {
                a = 0;
            }
            else {
                a = -vvHigh;
            }
        }
        else {
            a = (-s * Math.exp(-q * t) * NormalDF(d1) * sigma) / (2 * Math.sqrt(t));
        }

        // b and c are the dividend and interest terms of theta. The call uses N(d1) and N(d2); the
        // put uses N(−d1) and N(−d2) with the signs swapped.
        double b = (q * s * Math.exp(-q * t)) * NormalCDF(d1);

        double c = (r * x * Math.exp(-r * t)) * NormalCDF(d2);

        double blackScholesThetaCall = a + b - c;
        
        return blackScholesThetaCall;
    }

    /* package */ static double BlackScholesThetaPut(double s, double x, double q, double r, double sigma, double t) {
        double d1 = SafeD1(s, x, q, r, sigma, t);
        double d2 = d1 - sigma * Math.sqrt(t);

        double a;
        
        if(t == 0) {
            // The d1 computation involves divide by zero - so we have to be careful
            if((d1 == vHigh) || (-d1 == vHigh) || (sigma == 0)) {
                a = 0;
            }
            else {
                a = -vvHigh;
            }
        }
        else {
            a = (-s * Math.exp(-q * t) * NormalDF(d1) * sigma) / (2 * Math.sqrt(t));
        }
        
        double b = (q * s * Math.exp(-q * t)) * NormalCDF(-d1);
        
        double c = (r * x * Math.exp(-r * t)) * NormalCDF(-d2);
        
        double blackScholesThetaPut = a - b + c;
        return blackScholesThetaPut;
    }

    /* package */ static double BlackScholesCallVega(double s, double x, double q, double r, double sigma, double t) {
        double d1 = SafeD1(s, x, q, r, sigma, t);
        // With t = 0 the √t factor makes vega 0, whatever sentinel d1 holds.
        double blackScholesCallVega = s * Math.sqrt(t) * Math.exp(-q * t) * NormalDF(d1);
        return blackScholesCallVega;
    }

    /* package */ static double BlackScholesRhoCall(double s, double x, double q, double r, double sigma, double t) {
        double d1 = SafeD1(s, x, q, r, sigma, t);
        double d2 = d1 - sigma * Math.sqrt(t);
        // d1 is needed here only to form d2.
        double blackScholesRhoCall = x * t * Math.exp(-r * t) * NormalCDF(d2);
        return blackScholesRhoCall;
    }

    /* package */ static double BlackScholesRhoPut(double s, double x, double q, double r, double sigma, double t) {
        double d1 = SafeD1(s, x, q, r, sigma, t);
        double d2 = d1 - sigma * Math.sqrt(t);
        double blackScholesRhoPut = -x * t * Math.exp(-r * t) * NormalCDF(-d2);
        return blackScholesRhoPut;
    }

    /* package */ static double BlackScholesCall(double s, double x, double q, double r, double sigma, double t) {
        double d1 = SafeD1(s, x, q, r, sigma, t);
        double d2 = d1 - sigma * Math.sqrt(t);
        // Example: s = 105, x = 100, t = 0 gives d1 = d2 = vHigh, so both CDFs are 1 and the price
        // is 105 − 100 = 5.
        double blackScholesCall = s * Math.exp(-q * t) * NormalCDF(d1) - x * Math.exp(-r * t) * NormalCDF(d2);            
        return blackScholesCall;
    }

    /* package */ static double BlackScholesPut(double s, double x, double q, double r, double sigma, double t) {
        double d1 = SafeD1(s, x, q, r, sigma, t);
        double d2 = d1 - sigma * Math.sqrt(t);
        // With the same inputs, N(−vHigh) is 0 for both terms, so the put price is 0.
        double blackScholesPut = x * Math.exp(-r * t) * NormalCDF(-d2) - s * Math.exp(-q * t) * NormalCDF(-d1);
        return blackScholesPut;
    }
}
