package com.melnodor.sb.expr.functions;

import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * AlphaBeta windows calculate the two regressed coefficients Alpha and Beta.  For
 * both versions of alpha and/or beta two columns need to be selected.  The first
 * will be regressed against the second.
 */
public abstract class AlphaBetaWindow extends SimpleWindow {

	protected double _sum1, _sum2, _sum_of_squares, _sum_of_products,
			_lastValue1, _lastValue2;
	protected int _count;

	@Override
	public void init() {
		_count = 0;
		_sum1 = 0.0;
		_sum2 = 0.0;
		_sum_of_squares = 0.0;
		_sum_of_products = 0.0;
		_lastValue1 = 0.0;
		_lastValue2 = 0.0;
	}

	public void incr(double value1, double value2) throws EvalException {
		incr(value1, value2, Double.NaN);
	}

	/**
	 * NaN in value3 means no delta was given. Zero inputs are rejected because each value becomes
	 * the divisor of the next return.
	 */
	public void incr(double value1, double value2, double value3) throws EvalException {
		if (value1 == 0.0) {
			throw new EvalException(
					Messages.getString("AlphaBetaWindow.FirstArgumentIsZeroException"));
		}
		if (value2 == 0.0) {
			throw new EvalException(
					Messages.getString("AlphaBetaWindow.SecondArgumentIsZeroException"));
		}
		// The first sample only seeds the last values; returns start with the second sample, so
		// _count is one more than the number of returns.
		if (_count == 0) {
			_lastValue1 = value1;
			_lastValue2 = value2;
			_count++;
		} else {
			double return2;
			if (!Double.isNaN(value3)) {
				// The delta is present, so we use it as the change in value2,
				// else we use the datum-1 version (the last value)
				return2 = (value2 - _lastValue2 + value3) / _lastValue2;
			} else {
				return2 = (value2 - _lastValue2) / _lastValue2;
			}
			// E.g. last value 100, new value 110: return is (110 - 100) / 100 = 0.1.
			final double return1 = (value1 - _lastValue1) / _lastValue1;
			_count++;
			_sum1 += return1;
			_sum2 += return2;
			_sum_of_squares += (return1 * return1);
			_sum_of_products += (return1 * return2);
			_lastValue1 = value1;
			_lastValue2 = value2;
		}
	}

	/**
	 * Least-squares slope with n = _count - 1 returns: (n*Sxy - Sx*Sy) / (n*Sxx - Sx^2), with
	 * return1 as x.
	 */
	public double beta() {
		return ((_sum_of_products * (_count - 1)) - (_sum1 * _sum2))
				/ ((_sum_of_squares * (_count - 1)) - (_sum1 * _sum1));
	}

	public double alpha() {
		return (_sum2 - (beta() * _sum1)) / (_count - 1);
	}

	public static class Alpha extends AlphaBetaWindow {
		@Override
		public double calculate() {
			// _count < 3 means fewer than two returns, too few for a regression.
			if (_count < 3)
				return Double.NaN;
			else
				return alpha();
		}
	}

	public static class Beta extends AlphaBetaWindow {
		@Override
		public double calculate() {
			if (_count < 3)
				return Double.NaN;
			else
				return beta();
		}
	}

}
