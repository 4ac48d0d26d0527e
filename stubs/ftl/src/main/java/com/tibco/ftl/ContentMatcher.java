// Stand-in for com.tibco.ftl.ContentMatcher of the FTL Java client: a JSON object of field names to the string or
// long value the field must have, true (the field must be set) or false (it must not be).
package com.tibco.ftl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentMatcher {
    private static final Pattern ENTRY = Pattern.compile(
        "\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|-?\\d+|true|false)\\s*(,|$)");

    private final String text;
    private final Map<String, Object> entries = new LinkedHashMap<>();

    ContentMatcher(String text) throws FTLException {
        this.text = text;
        String m = text == null ? "" : text.trim();
        if (!m.startsWith("{") || !m.endsWith("}")) {
            throw new FTLException("Invalid content matcher: " + text);
        }
        String body = m.substring(1, m.length() - 1).trim();
        Matcher e = ENTRY.matcher(body);
        int at = 0;
        while (at < body.length()) {
            if (!e.find(at) || e.start() != at) {
                throw new FTLException("Invalid content matcher: " + text);
            }
            String value = e.group(2);
            entries.put(unescape(e.group(1)), e.group(3) != null ? unescape(e.group(3))
                : value.equals("true") || value.equals("false") ? (Object) Boolean.valueOf(value) : Long.valueOf(value));
            at = e.end();
        }
    }

    private static String unescape(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }

    boolean matches(Message message) {
        for (Map.Entry<String, Object> e : entries.entrySet()) {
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

    static boolean matches(ContentMatcher matcher, Message message) {
        return matcher == null || matcher.matches(message);
    }

    public void destroy() {
        entries.clear();
    }

    @Override
    public String toString() {
        return text;
    }
}
