// Stand-in for the Forexster API's FIXCompatibleProperties: FIX tag=value properties of an order or a book request,
// written "tag=value;tag=value", with the problems the API finds in them.
package com.forexster.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FIXCompatibleProperties {
    private static final Map<String, String> TAG_NAMES = new LinkedHashMap<String, String>();

    static {
        TAG_NAMES.put("1", "Account");
        TAG_NAMES.put("11", "ClOrdID");
        TAG_NAMES.put("18", "ExecInst");
        TAG_NAMES.put("58", "Text");
        TAG_NAMES.put("59", "TimeInForce");
        TAG_NAMES.put("110", "MinQty");
        TAG_NAMES.put("111", "MaxFloor");
        TAG_NAMES.put("264", "MarketDepth");
        TAG_NAMES.put("266", "AggregatedBook");
    }

    private final Map<String, String> fields = new LinkedHashMap<String, String>();
    private final List<String> possibleProblems = new ArrayList<String>();
    private final List<String> definiteProblems = new ArrayList<String>();

    public static FIXCompatibleProperties newBookPropertiesInstance() {
        return new FIXCompatibleProperties();
    }

    /** The properties of a "tag=value;..." string; null or empty gives none. */
    static FIXCompatibleProperties parse(String s) {
        FIXCompatibleProperties p = new FIXCompatibleProperties();
        if (s != null) {
            for (String pair : s.split(";")) {
                if (pair.trim().isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                if (eq <= 0) {
                    p.definiteProblems.add("Not a tag=value pair: '" + pair + "'");
                } else {
                    p.put(pair.substring(0, eq).trim(), pair.substring(eq + 1));
                }
            }
        }
        return p;
    }

    public void put(String tag, String value) {
        if (!tag.chars().allMatch(Character::isDigit) || tag.isEmpty()) {
            definiteProblems.add("Tag '" + tag + "' is not a number");
            return;
        }
        if (!TAG_NAMES.containsKey(tag)) {
            possibleProblems.add("Tag " + tag + " is not known to GTX");
        }
        fields.put(tag, value);
    }

    String get(String tag) {
        return fields.get(tag);
    }

    public Map<String, String> getFieldMap() {
        return fields.isEmpty() ? null : fields;
    }

    public List<String> getPossibleProblems() {
        return possibleProblems.isEmpty() ? null : possibleProblems;
    }

    public List<String> getDefiniteProblems() {
        return definiteProblems.isEmpty() ? null : definiteProblems;
    }

    /** FIX tag number to tag name. */
    public Map<String, String> getTagNames() {
        return TAG_NAMES;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (b.length() > 0) {
                b.append(';');
            }
            b.append(e.getKey()).append('=').append(e.getValue());
        }
        return b.toString();
    }
}
