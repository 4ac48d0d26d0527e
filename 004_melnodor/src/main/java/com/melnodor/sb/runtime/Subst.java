/*
 * Rebuilds a string by copying the text between regex matches and inserting a replacement for each
 * match, either a fixed string or one computed from the Matcher.
 */
package com.melnodor.sb.runtime;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Subst {
	/**
	 * The fixed string is inserted literally, so $ and backslash have no group meaning as they
	 * would in replaceAll.
	 */
	public static String subst(String input, Pattern pattern, String s) {
		return subst(input, pattern, new Substitution() {
			public String substitute(Matcher m) {
				return s;
			}
		});
	}
	public static String subst(String input, Pattern pattern, Substitution s) {
		StringBuilder out = new StringBuilder(64);
		int index = 0;
		Matcher m = pattern.matcher(input);
		while (m.find()) {
			out
				.append(input.substring(index, m.start()))
				.append(s.substitute(m));
			index = m.end();
		}
		return out.append(input.substring(index)).toString();
	}
	public interface Substitution {
		public String substitute(Matcher m);
	}
}
