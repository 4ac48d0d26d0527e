// Stand-in for eFTL content matchers: a JSON object of field names to a string or integer value the field must
// have, true (the field must be present) or false (it must be absent); "{}" matches every message.
package com.tibco.eftl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a matcher entry by entry, with no gaps, into a map of field name to String, Long or
 * Boolean, and otherwise throws IllegalArgumentException; matches needs every entry to hold: a
 * Boolean tests whether the field is present, and any other value must equal the field's string or
 * long value.
 */
final class Matchers {
    private static final Pattern ENTRY = Pattern.compile(
        "\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|-?\\d+|true|false)\\s*(,|$)");

    private Matchers() {
    }

    static Map<String, Object> parse(String matcher) {
        String m = matcher == null ? "" : matcher.trim();
        if (!m.startsWith("{") || !m.endsWith("}")) {
            throw new IllegalArgumentException("Invalid matcher: " + matcher);
        }
        String body = m.substring(1, m.length() - 1).trim();
        Map<String, Object> entries = new LinkedHashMap<>();
        Matcher e = ENTRY.matcher(body);
        int at = 0;
        while (at < body.length()) {
            if (!e.find(at) || e.start() != at) {
                throw new IllegalArgumentException("Invalid matcher: " + matcher);
            }
            String value = e.group(2);
            entries.put(unescape(e.group(1)), e.group(3) != null ? unescape(e.group(3))
                : value.equals("true") || value.equals("false") ? (Object) Boolean.valueOf(value) : Long.valueOf(value));
            at = e.end();
        }
        return entries;
    }

    private static String unescape(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }

    static boolean matches(Map<String, Object> matcher, Message message) {
        for (Map.Entry<String, Object> e : matcher.entrySet()) {
            Object want = e.getValue();
            if (want instanceof Boolean) {
                if (message.isFieldSet(e.getKey()) != (Boolean) want) {
                    return false;
                }
            } else if (!want.equals(message.matchValue(e.getKey()))) {
                return false;
            }
        }
        return true;
    }
}
