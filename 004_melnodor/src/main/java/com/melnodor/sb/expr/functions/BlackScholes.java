package com.melnodor.sb.expr.functions;

import com.melnodor.sb.runtime.TimestampOps;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Implements a scheme for (efficiently) calculating the black scholes function.<p>
 *
 * The Black Scholes option pricing model is fairly substantial and is required
 * for the option calculator user function.
 */
public class BlackScholes {

    /**
     * Volatility method constant
     */
    static final int MAX_ITERATIONS = Util.getIntSystemProperty("streambase.function.blackscholes.max-iterations",100);

    /**
     * Volatility method constant
     */
    static final double ACCURACY = Util.getDoubleSystemProperty("streambase.function.blackscholes.accuracy",0.0001);

    /**
     * Constant with "Call" string
     */
    private static final String CALL = "Call";

    /**
     * Constant with "Put" string
     */
    private static final String PUT = "Put";

    /**
     * Constant with "ImpliedVolatilityCall" string
     */
    private static final String IMPLIED_VOLATILITY_CALL = "ImpliedVolatilityCall";

    /**
     * Constant with "ImpliedVolatilityPut" string
     */
    private static final String IMPLIED_VOLATILITY_PUT = "ImpliedVolatilityPut";

    /**
     * Constant with "DeltaCall" string
     */
    private static final String DELTA_CALL = "DeltaCall";

    /**
     * Constant with "DeltaPut" string
     */
    private static final String DELTA_PUT = "DeltaPut";

    /**
     * Constant with "Gamma" string
     */
    private static final String GAMMA = "Gamma";

    /**
     * Constant with "GammaCall" string
     */
    private static final String GAMMA_CALL = "GammaCall";

    /**
     * Constant with "GammaPut" string
     */
    private static final String GAMMA_PUT = "GammaPut";

    /**
     * Constant with "Vega" string
     */
    private static final String VEGA = "Vega";

    /**
     * Constant with "VegaCall" string
     */
    private static final String VEGA_CALL = "VegaCall";

    /**
     * Constant with "VegaPut" string
     */
    private static final String VEGA_PUT = "VegaPut";

    /**
     * Constant with "ThetaCall" string
     */
    private static final String THETA_CALL = "ThetaCall";

    /**
     * Constant with "ThetaPut" string
     */
    private static final String THETA_PUT = "ThetaPut";

    /**
     * Constant with "RhoCall" string
     */
    private static final String RHO_CALL = "RhoCall";

    /**
     * Constant with "RhoPut" string
     */
    private static final String RHO_PUT = "RhoPut";


    /**
     * Computes the Black Scholes Model function <p>
     * This accepts computing certain values, select by inpCallType.
     * <p>
     * The following is a list of acceptable inpCallType values and their
     * associated return values.
     *
     * <table>
     * <tr><td>Call or Put</td><td>The value of the option
     * (Black Scholes Call/Put Value)</td></tr>
     * <tr><td>ImpliedVolatilityCall or ImpliedVolatilityPut</td>
     * <td>The implied volatility of the underlying security</td></tr>
     * <tr><td>DeltaCall or DeltaPut</td>
     * <td>The delta of the option</td></tr>
     * <tr><td>ThetaCall or ThetaPut</td>
     * <td>The theta of the option</td></tr>
     * <tr><td>RhoCall or RhoPut</td>
     * <td>The rho of the option</td></tr>
     * <tr><td>GammaCall or GammaPut or Gamma</td>
     * <td>The gamma of the option</td></tr>
     * <tr><td>VegaCall or VegaPut or Vega</td>
     * <td>The vega of the option</td></tr>
     * </table>
     *
     * Otherwise, an error is thrown.  If the exercise date given as the parameter
     * exerciseDateOrInterval is a timestamp in the past (before the current date),
     * an error is thrown.  If it is an interval, it is added to the current time
     * to obtain the exercise date.
     *
     * @param inpCallType          Call or Put
     * @param inpUnderlying        Price of underlying security
     * @param inpStrike            Strike price of option
     * @param inpDividendYield     Dividend Yield
     * @param inpRiskFreeRate      Risk free interest rate
     * @param inpVolatility        Volatility of underlying security
     * @param exerciseDateOrInterval  The date on which the option contract can be
     *                             exercised (as a timestamp) or an interval indicating the duration
     *                             of the option contract from now.  If a timestamp is given, and it is
     *                             in the past (before the current date), an <code>EvalException</code>
     *                             is thrown.
     */
    public static double compute(String inpCallType, double inpUnderlying, double inpStrike,
                                 double inpDividendYield, double inpRiskFreeRate, double inpVolatility,
                                 long exerciseDateOrInterval)
         throws EvalException
    {
    	// If it's interval, change it into a comparable timestamp by adding
    	// the interval to now(), at msec resolution
    	if (TimestampOps.Timestamp_getType(exerciseDateOrInterval) == 1L) {
            // The current time is read once and used both as the base for the interval and as the
            // deal date, so the two cannot differ by a clock tick.
            long nowTime = TimestampOps.Timestamp_now_default();
            // The result takes the timestamp type of nowTime and adds the interval's milliseconds
            // to now's milliseconds.
            long thenTime = TimestampOps.Timestamp_msecs(
                TimestampOps.Timestamp_getType(nowTime), TimestampOps.Timestamp_toMsecs(nowTime) +
                TimestampOps.Timestamp_toMsecs(exerciseDateOrInterval));
    		return compute(inpCallType, inpUnderlying, inpStrike, inpDividendYield,
                inpRiskFreeRate, inpVolatility, thenTime, nowTime);
        } else {
    		return compute(inpCallType, inpUnderlying, inpStrike, inpDividendYield,
                inpRiskFreeRate, inpVolatility, exerciseDateOrInterval,
                TimestampOps.Timestamp_now_default());
        }
    }

    /** Get beginning of day timestamp */
    private static long getBeginningOfDay(long t)
    {
    	// The calendar uses the default time zone, so this truncates to local midnight. It returns
    	// plain epoch milliseconds, not a Timestamp-encoded value.
    	GregorianCalendar cal = new GregorianCalendar();
    	cal.setTimeInMillis(TimestampOps.Timestamp_toMsecs(t));

    	cal.set(Calendar.HOUR_OF_DAY, 0);
    	cal.set(Calendar.MINUTE, 0);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MILLISECOND, 0);
    	return cal.getTimeInMillis();
    }

    /**
     * Computes the Black Scholes Model function <p>
     * This accepts computing certain values, select by inpCallType.
     * <p>
     * The following is a list of acceptable inpCallType values and their
     * associated return values.
     *
     * <table>
     * <tr><td>Call or Put</td><td>The value of the option
     * (Black Scholes Call/Put Value)</td></tr>
     * <tr><td>ImpliedVolatilityCall or ImpliedVolatilityPut</td>
     * <td>The implied volatility of the underlying security</td></tr>
     * <tr><td>DeltaCall or DeltaPut</td>
     * <td>The delta of the option</td></tr>
     * <tr><td>ThetaCall or ThetaPut</td>
     * <td>The theta of the option</td></tr>
     * <tr><td>RhoCall or RhoPut</td>
     * <td>The rho of the option</td></tr>
     * <tr><td>GammaCall or GammaPut or Gamma</td>
     * <td>The gamma of the option</td></tr>
     * <tr><td>VegaCall or VegaPut or Vega</td>
     * <td>The vega of the option</td></tr>
     * </table>
     *
     * Otherwise, an error is thrown.
     *
     * @param inpCallType          Call or Put
     * @param inpUnderlying        Price of underlying security
     * @param inpStrike            Strike price of option
     * @param inpDividendYield     Dividend Yield
     * @param inpRiskFreeRate      Risk free interest rate
     * @param inpVolatility        Volatility of underlying security
     * @param exerciseDate         The date of option expiration, as a timestamp.  Must be
     *                             greater or equal to the deal date
     * @param dealDate             The date of the deal, as a timestamp.
     */
    public static double compute(String inpCallType, double inpUnderlying, double inpStrike,
                                 double inpDividendYield, double inpRiskFreeRate, double inpVolatility,
                                 long exerciseDate, long dealDate)
            throws EvalException {
    	// Compute difference between the dates on day granularity, not on the
    	// subday radix of the TimeStamp resolution
        long exerciseDateStart = getBeginningOfDay(exerciseDate);
        long dealDateStart = getBeginningOfDay(dealDate);

        // Both values are local midnights, so the difference is a whole number of days give or
        // take one hour at a daylight-saving change.
        long ms = exerciseDateStart - dealDateStart;
        // use 2 * 3600000 (time zone difference) due to rounding error either
        // caused by a non-zero hour of day in dealDate or by daylight savings time
        long days = ( ms + 2l * 3600000l) / (86400000l);

        // Negative day counts are rejected. Zero days gives years = 0, which SafeD1 and the theta
        // and gamma routines treat as a special case.
        if (ms < 0) {
            throw new EvalException("exercise date earlier than current date");
        }

        // maybe 365.25, but we will use this to compare...
        double years = days / (365.0);

        // Type names are matched exactly and case-sensitively. A null or unknown name matches
        // nothing and reaches the exception at the end.
        if (CALL.equals(inpCallType))
        {
            return BlackScholesCall(inpUnderlying, inpStrike, inpDividendYield, inpRiskFreeRate, inpVolatility, years);
        }


        if (PUT.equals(inpCallType))
        {
            return BlackScholesPut(inpUnderlying, inpStrike, inpDividendYield, inpRiskFreeRate, inpVolatility, years);

        }

        if (IMPLIED_VOLATILITY_CALL.equals(inpCallType))
        {
            // For the implied-volatility types, the inpVolatility argument is passed on as the
            // observed option price, not as a volatility.
            return BlackScholesImpliedVolatilityCall(inpUnderlying, inpStrike, inpDividendYield, inpRiskFreeRate,
                inpVolatility, years);
        }

        if (IMPLIED_VOLATILITY_PUT.equals(inpCallType))
        {
            return BlackScholesImpliedVolatilityPut(inpUnderlying, inpStrike, inpDividendYield, inpRiskFreeRate,
                inpVolatility, years);
        }

        if (DELTA_CALL.equals(inpCallType))
        {
            return BlackScholesDeltaCall(inpUnderlying, inpStrike, inpDividendYield, inpRiskFreeRate, inpVolatility, years);
        }

        if (DELTA_PUT.equals(inpCallType))
        {
            return BlackScholesDeltaPut(inpUnderlying, inpStrike, inpDividendYield, inpRiskFreeRate, inpVolatility, years);

        }

        if (GAMMA.equals(inpCallType) || GAMMA_CALL.equals(inpCallType) || GAMMA_PUT.equals(inpCallType))
        {
            // Gamma is the same for calls and puts, so all three names share the call routine.
            return BlackScholesCallGamma(inpUnderlying, inpStrike, inpDividendYield, inpRiskFreeRate, inpVolatility, years);

        }

        if (VEGA.equals(inpCallType) || VEGA_CALL.equals(inpCallType) || VEGA_PUT.equals(inpCallType))
        {
            // Vega is the same for calls and puts, so all three names share the call routine.
            return BlackScholesCallVega(inpUnderlying, inpStrike, inpDividendYield, inpRiskFreeRate, inpVolatility, years);

        }

        if (THETA_CALL.equals(inpCallType))
        {
            return BlackScholesThetaCall(inpUnderlying, inpStrike, inpDividendYield, inpRiskFreeRate, inpVolatility, years);
        }

        if (THETA_PUT.equals(inpCallType))
        {
            return BlackScholesThetaPut(inpUnderlying, inpStrike, inpDividendYield, inpRiskFreeRate, inpVolatility, years);
        }

        if (RHO_CALL.equals(inpCallType))
        {
            return BlackScholesRhoCall(inpUnderlying, inpStrike, inpDividendYield, inpRiskFreeRate, inpVolatility, years);
        }

        if (RHO_PUT.equals(inpCallType))
        {
            return BlackScholesRhoPut(inpUnderlying, inpStrike, inpDividendYield, inpRiskFreeRate, inpVolatility, years);
        }

        throw new EvalException(Msg.format("Invalid call type {0}", new Object[]{inpCallType}));
    }

    /**
     * Calculates the standard normal probability density
     * @param y used in calculation
     * @return normal density at y
     */

static double NormalDF(double y)
{
        // Standard normal density, exp(-y^2/2)/sqrt(2*pi).
        return Math.exp(-0.5 * y * y) / Math.sqrt(2 * Math.PI);
}

/**
 * Numerator coefficients p[0..6] of the rational approximation used below cutoff, evaluated in
 * Horner form in NormalCDF.
 */
static final double p[] = {2.2020686791237610E+002,    2.2121359616993110E+002,
                1.1207929149787090E+002,    3.3912866078383000E+001,
                6.3739622035316500E+000,    7.0038306444368810E-001,
                3.5262496599891090E-002};

/**
 * Denominator coefficients q[0..7]. This polynomial is one degree higher than the numerator.
 */
static final double q[] = { 4.4041373582475220E+002,    7.9382651251994840E+002,
               6.3733363337883110E+002,    2.9656424877967370E+002,
               8.6780732202946080E+001,    1.6064177579206900E+001,
               1.7556671631826420E+000,    8.8388347648318450E-002};

/**
 * Below this |z| NormalCDF uses the p/q rational form; at or above it, the continued fraction.
 */
static final double cutoff = 7.071;

static final double root2pi = Math.sqrt(2*Math.PI);

/**
 * Sentinel d1 returned by SafeD1 for degenerate inputs. NormalCDF(+/-100) is exactly 1 or 0
 * because of the +/-37 clamps.
 */
static final double vHigh = 100;

/**
 * Stands in for an infinite gamma or theta at the money when sigma or t is zero.
 */
static final double vvHigh = 1E30;

/**
 * The tail P(Z > |z|) is computed from |z| and then mirrored, so only one side needs the
 * approximation.
 */
static double NormalCDF(double z)
        /*  Normal Cumulative Distribution function  */

{
        double expntl, pdf, probability;
        double zabs = Math.abs(z);

        // Beyond +/-37 the tail is far below double precision relative to 1, so the result is
        // fixed at 0 or 1.
        if (z > 37)
                probability = 1;
        else if (z < -37)
                probability = 0;
        else {
                expntl = Math.exp(-(zabs * zabs)/2);
                pdf = expntl/root2pi;
                if (zabs < cutoff)
                        probability = expntl * ((((((p[6]*zabs+p[5])*zabs+p[4])*zabs+p[3])*zabs+p[2])*zabs+p[1])*zabs+p[0])/(((((((q[7]*zabs+q[6])*zabs+q[5])*zabs+q[4])*zabs+q[3])*zabs+q[2])*zabs+q[1])*zabs+q[0]);
                else    probability = pdf/(zabs+1/(zabs+2/(zabs+3/(zabs+4/(zabs+.65)))));
                // For negative z the upper tail of |z| equals P(Z < z). For positive z the
                // complement is taken.
                if (z < 0) return  probability;
                else return 1.0-probability;
        }
        return probability;
}

    /**
     * Returns d1 of the Black-Scholes formula. When sigma or t is zero, or the strike is zero, it
     * returns a sentinel instead of dividing by zero.
     */
    static double SafeD1(double s, double x, double q, double r, double sigma,
          double t)
    {


        double safed1 = 0.0;

        //volatility is zero, take into account q
        if ((sigma == 0) || t == 0)
        {

            // With no diffusion, d1 only needs to say whether the forward price ends above, below
            // or at the strike. When t == 0, s0 is simply s.
            double s0 = s * Math.exp((r-q+(sigma*sigma)/2) * t);
            if (s0 > x)
            {
                safed1 = vHigh;
            }
            else if (s0 < x)
            {
                safed1 = -vHigh;
            }
            else if (s0 == x)
            {
                safed1 = 0.0;
            }

        }
        else
        {

            //don't divide by 0 of the strike
            if (x == 0.0)
            {
                // log(s/0) would be infinite, so the option is treated as deep in the money.
                safed1 = vHigh;
            }
            else
            {
                safed1 = (Math.log(s / x) + ((r - q + sigma * sigma/ 2.0) * t)) /
                    (sigma * Math.sqrt(t));
            }
        }




        return safed1;
    }

    /**
	 * Calculates implied volatility for call option
	 *
	 * @param s   underlying security price
	 * @param x   strike (option) price of underlying security
	 * @param q   inpDividendYield
	 * @param r   inpRiskFreeRate
	 * @param optionPrice The calculated option call value of the opton.
	 * @param t   The fraction of a year until the option expires
	 * @return double result
     */
    static double BlackScholesImpliedVolatilityCall(double s, double x, double q, double r,
                double optionPrice, double t)
            throws EvalException
    {
        double sigma = 0;
    	double sigmaLow = 0.0001;
    	// Pricing with the smallest volatility gives the price floor. An observed price below that
    	// floor has no volatility solution here, so 0 is returned.
    	double price = BlackScholesCall(s, x, q, r, sigmaLow, t);

    	//if get Call value w/ small sigma, no meaningful sigma
    	if (price > optionPrice) {
    		//return 0
    		return 0.0;
    	}


    	     	        //adjusted s using dividend yield
    	   double temp = (s * Math.sqrt(t) * Math.exp(-q  * t)) ;

        // initial value of sigma
        sigma = 0.5;

        //start derive
        int i = 0;
        // Newton iteration starting from sigma = 0.5: each step adds the price error divided by
        // vega. MAX_ITERATIONS (default 100) and ACCURACY (default 0.0001, an absolute price
        // error) come from system properties.
        while (i < MAX_ITERATIONS)
        {
            //get the price estimate with the current sigma value
            price = BlackScholesCall(s, x, q, r, sigma, t);

            //get the difference between ideal price and estimate price
            double diff = optionPrice - price;

            //is this diff less than the accuracy
            if (Math.abs(diff) < ACCURACY)
            {
                return sigma;
            }
            //get the derivative in respect to sigma
            double d1 = SafeD1(s, x, q, r, sigma, t);
            // temp times the density at d1 is the same vega as BlackScholesCallVega computes.
            double vega = temp * NormalDF(d1);
            //new value of sigma
            //if vega is 0.0, return NaN or some other special value
            //     would require unwrapping this operator, which would be bleah.
            sigma += (diff / vega);
            //increase counter
            i++;
        }

        // Reached only when the price error stays at or above ACCURACY for MAX_ITERATIONS steps.
        throw new EvalException("Implied Volatility can't be obtained");
    }

    /**
         * Calculates the implied volatility for a put option
         */
    static double BlackScholesImpliedVolatilityPut(double s, double x, double q, double r,
                double optionPrice, double t)
             throws EvalException
    {

    	double sigma = 0;
    	double sigmaLow = 0.0001;
    	// Same floor test and Newton iteration as the call version, using put prices. Vega is
    	// shared by calls and puts.
    	double price = BlackScholesPut(s, x, q, r, sigmaLow, t);

    	//if get Put value w/ small sigma, no meaningful sigma
    	if (price > optionPrice) {
    		//return 0
    		return 0.0;
    	}

    	double  t_sqrt = Math.sqrt(t);

        //adjusted s using dividend yield
    	double  temp = (s * t_sqrt * Math.exp(-q  * t)) ;

        // initial value of sigma
        sigma = 0.5;

         //start derive
        int i = 0;
        while (i < MAX_ITERATIONS)
        {
            //get the price estimate with the current sigma value
            price = BlackScholesPut(s, x, q, r, sigma, t);

             //get the difference between ideal price and estimate price
            double diff = optionPrice - price;

              //is this diff less than the accuracy
            if (Math.abs(diff) < ACCURACY)
            {
                return sigma;
            }
             //get the derivative in respect to sigma
            double d1 = SafeD1(s, x, q, r, sigma, t);
            double vega = temp * NormalDF(d1);
              //new value of sigma
            //if vega is 0.0, return NaN or some other special value
            //     would require unwrapping this operator, which would be bleah.
            sigma += (diff / vega);
              //increase counter
            i++;
        }

        throw new EvalException("Implied Volatility can't be obtained");

    }



    /**
     * Call delta, exp(-q*t)*N(d1). It always lies in [0, exp(-q*t)].
     */
    static double BlackScholesDeltaCall(double s, double x, double q, double r, double sigma,
                double t)
    {

        //get the delta in respect to the s price
        double d1 = SafeD1(s, x, q, r, sigma, t);
        //get the delta according to d1
        return Math.exp(-q * t) * NormalCDF(d1);
    }

    static double BlackScholesDeltaPut(double s, double x, double q, double r, double sigma,
                double t)
    {
        double d1 = SafeD1(s, x, q, r, sigma, t);

        // Put delta, exp(-q*t)*(N(d1)-1). It always lies in [-exp(-q*t), 0].
        return Math.exp(-q * t) * (NormalCDF(d1) - 1.0);
    }

   static double BlackScholesCallGamma(double s, double x, double q, double r, double sigma,
                double t)
   {
       double BlackScholesCallGamma;

        double d1 = SafeD1(s, x, q, r, sigma, t);


        // Gamma is 0 when the forward price is away from the strike (d1 at +/-vHigh). It is vvHigh
        // when the forward price equals the strike (d1 == 0).
        if ((sigma == 0) || (t == 0)) {
            //just need to know whether derivative == 0 or  not
            if ((d1 == vHigh) ||
                    ((-d1) == vHigh))
            {
               BlackScholesCallGamma = 0.0;
            }
            else {
              BlackScholesCallGamma = vvHigh;
            }
       }
       else
       {
            BlackScholesCallGamma = Math.exp(-q * t) * NormalDF(d1) / (s * sigma * Math.sqrt(t));
       }
        return BlackScholesCallGamma;
    }


    static double BlackScholesThetaCall(double s, double x, double q, double r, double sigma,
                double t)
    {

        double d1 = SafeD1(s, x, q, r, sigma, t);
        // When sigma or t is zero, d2 equals d1, so the sentinel carries over to both.
        double d2 = d1 - sigma * Math.sqrt(t);


        // At t == 0 this divides by zero and gives an infinite or NaN value, which the block below
        // replaces.
        double a = -s * Math.exp(-q * t)* NormalDF(d1)* sigma/ (2.0 * Math.sqrt(t));
        //handle volatility == 0 or  t == 0
        if (t == 0)
        {
            // The sigma == 0 test also covers an at-the-money zero-volatility option, whose
            // time-decay term is 0, not -vvHigh.
            if ((d1 ==  vHigh) || (-d1 == vHigh)|| (sigma == 0))
            {
                a  = 0.0;
            }
            else
            {
                a  = -vvHigh;
            }
        }
        //fix the b value against the dividend yield
        double b = q * s * Math.exp(-q * t) * NormalCDF(d1);
        double c = r * x * Math.exp(-r * t) * NormalCDF(d2);
        return a + b - c;
    }

    static double BlackScholesThetaPut(double s, double x, double q, double r, double sigma,
                double t)
    {
        double d1 = SafeD1(s, x, q, r, sigma, t);
        double d2 = d1 - sigma * Math.sqrt(t);
        // Same time-decay term and t == 0 handling as the call. The dividend and rate terms use
        // the mirrored tails N(-d1) and N(-d2).
        double a = -s * Math.exp(-q * t)* NormalDF(d1)* sigma/ (2.0 * Math.sqrt(t));
        //handle volatility == 0 or  t == 0
        if (t == 0)
        {
            if ((d1 ==  vHigh) || (-d1 == vHigh) || (sigma == 0))
            {
                a  = 0.0;
            }
            else
            {
                a  = -vvHigh;
            }
        }
        double b =  q * s * Math.exp(-q * t) * NormalCDF(-d1);
        double c = r * x * Math.exp(-r * t) * NormalCDF(-d2);

        return a  - b +  c;
    }

    static double BlackScholesCallVega(double s, double x, double q, double r, double sigma,
                double t)
    {
        double d1 = SafeD1(s, x, q, r, sigma, t);
        // Returns 0 when t == 0, because of the sqrt(t) factor.


        return s * Math.sqrt(t) * Math.exp(-q * t) * NormalDF(d1);
    }


    static double BlackScholesRhoCall(double s, double x, double q, double r, double sigma,
                double t)
    {
        double d1 = SafeD1(s, x, q, r, sigma, t);
        double d2 = d1 - sigma * Math.sqrt(t);

        // Per unit change of r. It is proportional to t, so it is 0 at expiry.
        return x * t * Math.exp(-r * t) * NormalCDF(d2);
    }


    static double BlackScholesRhoPut(double s, double x, double q, double r, double sigma,
                double t)
    {
        double d1 = SafeD1(s, x, q, r, sigma, t);
        double d2 = d1 - sigma * Math.sqrt(t);
        return -x * t * Math.exp(-r * t) * NormalCDF(-d2);
    }


     /**
     * Calculates the Black Scholes Model used for the call option price
     * @param s = underlying asset price
     * @param x = strike price
     * @param q = dividend yield
     * @param r = risk free rate
     * @param sigma = volatility
     * @param t = time until the option expires, in years
     * @return the call option price
     */

    static double BlackScholesCall(double s, double x, double q, double r, double sigma,
                double t)
    {
        double d1 = SafeD1(s, x, q, r, sigma, t);
        double d2 = d1 - sigma * Math.sqrt(t);
        // In degenerate cases N(d1) = N(d2) is 1 or 0. Example: t = 0, s = 110, x = 100 gives d1 =
        // vHigh and a price of 110 - 100 = 10.
        return s * Math.exp(-q * t) * NormalCDF(d1) - x * Math.exp(-r * t) * NormalCDF(d2);
    }

    /**
     * Calculates the Black Scholes Model used for the put option price
     * @param s = underlying asset price
     * @param x = strike price
     * @param q = dividend yield
     * @param r = risk free rate
     * @param sigma = volatility
     * @param t = time until the option expires, in years
     * @return the put option price
     */

     static double BlackScholesPut(double s, double x, double q, double r, double sigma,
                double t)
     {

        double d1 = SafeD1(s, x, q, r, sigma, t);
        double d2 = d1 - sigma * Math.sqrt(t);
        // Example: t = 0, s = 90, x = 100 gives d1 = -vHigh, so N(-d1) = N(-d2) = 1 and the price
        // is 100 - 90 = 10.
        return x * Math.exp(-r * t) * NormalCDF(-d2) - s * Math.exp(-q * t) * NormalCDF(-d1);
    }



}
