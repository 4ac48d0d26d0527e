package com.melnodor.sb.adapter.deutsche.util;

/**
 * Quote type of Ladder or Individual
 *
 */
public enum QuoteVariantType {
	/**
	 * The constant names are the values, so renaming one changes its name() text.
	 */
	Ladder,
	Individual
}
