/*
 * Lists the FX subscription variants and gives two ways to get one. fromQuote derives a variant
 * from a Quote's type flags, and fromString looks a name up case-insensitively in a
 * lowercase-keyed map that is built once from values().
 */
package com.melnodor.sb.adapter.deutsche.util;

import java.util.HashMap;
import java.util.Map;

import ratesapi.fx.Quote;

public enum VariantType {
	Spot, Forward, NDF, Swap, CustomSpot, CustomForward, CustomNDF, CustomSwap, CustomSpotRoll;

	private static Map<String, VariantType> lookup = new HashMap<String, VariantType>();

	static {
		for (VariantType value : values()) {
			lookup.put(value.toString().toLowerCase(), value);
		}
	}

	/**
	 * The flags are tested in a fixed order and the first true one decides the result; a quote
	 * with no flag set raises IllegalStateException.
	 */
	public static VariantType fromQuote(Quote quote) {
		if (quote.isSpot()) {
			return Spot;
		} else if (quote.isOutright()) {
			return Forward;
		} else if (quote.isNdf()) {
			return NDF;
		} else if (quote.isSwap()) {
			return Swap;
		} else {
			throw new IllegalStateException("Unidentified FX variant for Quote " + quote);
		}
	}

	/**
	 * Matching ignores case, so "cUsToMsWaP" returns CustomSwap. A null or unknown name throws an
	 * Exception whose message lists every valid value.
	 */
	public static VariantType fromString(String name) throws Exception {
		if (name != null && lookup.containsKey(name.toLowerCase())) {
			return lookup.get(name.toLowerCase());
		} else {
			StringBuilder sb = new StringBuilder(String.format("Invalid %s: '%s', valid values are: ",
					"Variant", name));
			String delim = "";
			for (VariantType value : values()) {
				sb.append(String.format("%s'%s'", delim, value));
				delim = ", ";
			}
			throw new Exception(sb.toString());
		}
	}

}
