package com.melnodor.sb.adapter.python.numpy;

import net.razorvine.pickle.objects.ComplexNumber;

/**
 * One element of a numpy complex array (complex64 or complex128), converted like a Python complex
 * number.
 */
public class Complex extends ComplexNumber {
	private static final long serialVersionUID = 1L;

	public Complex(double real, double imaginary) {
		super(real, imaginary);
	}
}
