// Stand-in for ActiveSpaces' filter strings as used here: comparisons of a field with a literal (=, ==, !=, <>, <,
// <=, >, >=; literals quoted strings, numbers, true/false) joined by AND; an empty filter selects every tuple.
// Internal to the stand-in.
package com.tibco.as.space;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only comparisons joined by AND are understood here, and any other filter text ends in
 * ASException; the library's filter language is wider than this.
 */
final class Filter {
    private static final Pattern TERM = Pattern.compile("\\s*(\\w+)\\s*(==|=|!=|<>|<=|>=|<|>)\\s*('[^']*'|\"[^\"]*\"|[^\\s]+)\\s*");
    private final List<String[]> terms = new ArrayList<>();

    Filter(String text) throws ASException {
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        for (String term : text.trim().split("(?i)\\s+and\\s+")) {
            Matcher m = TERM.matcher(term);
            if (!m.matches()) {
                throw new ASException("Invalid filter: " + text);
            }
            terms.add(new String[] { m.group(1), m.group(2), m.group(3) });
        }
    }

    boolean matches(Tuple t) {
        for (String[] term : terms) {
            Object v = t.get(term[0]);
            if (v == null) {
                return false;
            }
            int c = compare(v, term[2]);
            boolean ok;
            switch (term[1]) {
            case "=":
            case "==":
                ok = c == 0;
                break;
            case "!=":
            case "<>":
                ok = c != 0;
                break;
            case "<":
                ok = c < 0;
                break;
            case "<=":
                ok = c <= 0;
                break;
            case ">":
                ok = c > 0;
                break;
            default:
                ok = c >= 0;
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static int compare(Object v, String literal) {
        if (literal.startsWith("'") || literal.startsWith("\"")) {
            return String.valueOf(v).compareTo(literal.substring(1, literal.length() - 1));
        }
        if (v instanceof Number) {
            try {
                return Double.compare(((Number) v).doubleValue(), Double.parseDouble(literal));
            } catch (NumberFormatException e) {
                return String.valueOf(v).compareTo(literal);
            }
        }
        if (v instanceof DateTime) {
            return Long.compare(((DateTime) v).getTimeInMillis(), Long.parseLong(literal));
        }
        return String.valueOf(v).compareTo(literal);
    }
}
