/*
 * Maps trade side text, or a quote's buy/sell code, onto the three side values B, S and BS.
 */
package com.melnodor.sb.adapter.deutsche.util;

import java.util.HashMap;
import java.util.Map;

import ratesapi.fx.Quote;

/**
 * Trade side type of B, S or BS
 *
 */
public enum SideType {

	B,
	S,
	BS;

	/**
	 * Keys are lowercase: 'b', 's' and 'bs' from the constant names, plus 'buy', 'sell' and
	 * 'buysell'.
	 */
	private static Map<String, SideType> lookup = new HashMap<String, SideType>();

	static {
		for (SideType value : values()) {
			lookup.put(value.toString().toLowerCase(), value);
		}
		lookup.put("buy", B);
		lookup.put("sell", S);
		lookup.put("buysell", BS);
	}

	/**
	 * Any code other than b or s, null included, is treated as BS.
	 */
	public static SideType fromQuote(Quote quote) {
		if ("b".equalsIgnoreCase(quote.getBuySell())) {
			return B;
		} else if ("s".equalsIgnoreCase(quote.getBuySell())) {
			return S;
		} else {
			return BS;
		}
	}

	/**
	 * Lookup is case-insensitive, so 'Sell' and 'SELL' both give S; unknown text throws with the
	 * accepted spellings.
	 */
	public static SideType fromString(String s) throws Exception {
		if (lookup.containsKey(s.toLowerCase())) {
			return lookup.get(s.toLowerCase());
		}

		throw new Exception(String.format(
				"Invalid Side: '%s', valid values are: 'B', 'Buy', 'S', 'Sell', 'BS', and 'BuySell'", s));
	}
}
