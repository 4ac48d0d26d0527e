/*
 * Computes an exponentially weighted moving average over a stream of values fed through incr. The
 * first period values are only summed, and their plain mean seeds the average. Later values blend
 * in by a weight. calculate reports the average only once enough values have arrived.
 */
package com.melnodor.sb.expr.functions;

import com.melnodor.sb.runtime.exceptions.EvalException;

public final class EWMAWindow extends SimpleWindow {

    double _sum;
    double _ema;
    int _count;
    int _numberOfPeriods;

    public void init() {
        _sum = 0;
        _ema = 0;
        _count = 0;
        _numberOfPeriods = 0;
    }

    public void incr( double val, int period ) throws EvalException {
    	incr(val, period, Double.NaN);
    }
    
    public void incr( double val, int period, double sensitivity ) throws EvalException {
        double newEMA = 0.0;
        _numberOfPeriods = period;

        if(_numberOfPeriods <= 0)
            throw new EvalException(Messages.getString("EWMAWindow.NonPositiveSecondArgumentException"));
        else {
            // Before the window is full, values only build the seed sum. The value that brings the
            // count to period sets the average to the mean, e.g. period 3 with 1, 2, 3 gives 2.
            if(_count < _numberOfPeriods -1) {
                _sum += val;
            }
            else if(_count == _numberOfPeriods -1) {
                _sum += val;
                _ema = _sum / _numberOfPeriods;
            }
            else {
            	// If there is an explicit sensitivity, use it for this update
            	double sw = 0.0;
            	if(!Double.isNaN(sensitivity))
            		sw = sensitivity;
            	// If no explicit sensitivity OR bad number, compute a default
            	if(sw <= 0.0 || sw > 1.0)
            		sw = (2.0/(double)(_numberOfPeriods+1));
                newEMA = val * sw + _ema * (1 - sw);
                _ema = newEMA;
            }
        }
        
        _count++;
    }


    public double calculate() {
        // The count is compared against the period from the most recent incr, and NaN is returned
        // until the seed average exists.
        if(_count >= _numberOfPeriods)
            return _ema;
        else
            return Double.NaN;
    }

}
