package com.melnodor.sb.adapter.python.utils;

import java.io.UnsupportedEncodingException;

import net.razorvine.pickle.PickleException;

public class PickleUtils {

	/**
	 * Performs cast as needed.  Throws exception if cast is not feasible.
	 * 
	 * @param obj the object to cast, must not be null
	 * @param target the target type
	 * @return the cast object
	 */
	public static <T> T cast(Object obj, Class<T> target) {
		return cast(obj, target, false);
	}

	/**
	 * Performs cast as needed.  Throws exception if cast is not feasible.
	 * Besides plain casts, converts String to byte[] (ISO-8859-1), Long to Integer, Integer to Long and
	 * Boolean to Integer.
	 * 
	 * @param obj the object to cast
	 * @param target the target type
	 * @param nullable whether a null object is allowed
	 * @return the cast object, or null if allowed and obj is null
	 */
	public static <T> T cast(Object obj, Class<T> target, boolean nullable) {
		// A null object is returned only when nullable is true. Otherwise it is rejected before
		// any type test.
		if (nullable && obj == null) {
			return null;
		}
		if (obj == null) {
			throw new PickleException("Expected non-null object");
		}
		if (target.isInstance(obj)) {
			return target.cast(obj);
		}
		// ISO-8859-1 maps chars 0 to 255 one-to-one onto bytes, so a byte string unpickled as a
		// String gets back its original bytes.
		if (target == byte[].class && obj instanceof String) {
			try {
				return target.cast(((String) obj).getBytes("ISO-8859-1"));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
		// intValue keeps the low 32 bits, so a Long outside the int range wraps instead of
		// failing.
		if (target == Integer.class && obj instanceof Long) {
			return target.cast(((Long) obj).intValue());
		}
		if (target == Long.class && obj instanceof Integer) {
			return target.cast(((Integer) obj).longValue());
		}
		// Python's bool is an int: Python 3's numpy pickles a dtype's align and copy flags as bools.
		if (target == Integer.class && obj instanceof Boolean) {
			return target.cast(((Boolean) obj) ? 1 : 0);
		}
		throw new PickleException("Unexpected object type. Expected: " + target.getName() + "; Got: " + obj.getClass().getName());
	}
}
