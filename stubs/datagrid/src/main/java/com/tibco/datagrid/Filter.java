// Stand-in for the data grid's filters and WHERE clauses as used here: comparisons of a column with a literal (=, !=,
// <>, <, <=, >, >=; quoted strings or numbers) joined by AND; empty selects every row. Internal to the stand-in.
package com.tibco.datagrid;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Filter {
    private static final Pattern TERM = Pattern.compile("\\s*(\\w+)\\s*(=|!=|<>|<=|>=|<|>)\\s*('[^']*'|[^\\s]+)\\s*");
    private final List<String[]> terms = new ArrayList<>();

    Filter(String text) throws DataGridException {
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        // Only AND-joined comparisons parse, so a filter using OR or NOT makes this throw, though
        // the data grid's filter language accepts both.
        for (String term : text.trim().split("(?i)\\s+and\\s+")) {
            Matcher m = TERM.matcher(term);
            if (!m.matches()) {
                throw new DataGridException("Invalid filter: " + text);
            }
            terms.add(new String[] { m.group(1), m.group(2), m.group(3) });
        }
    }

    boolean matches(Row row) {
        for (String[] term : terms) {
            Object v = row.values.get(term[0]);
            if (v == null) {
                return false;
            }
            int c;
            if (term[2].startsWith("'")) {
                c = String.valueOf(v).compareTo(term[2].substring(1, term[2].length() - 1));
            } else if (v instanceof Number) {
                c = Double.compare(((Number) v).doubleValue(), Double.parseDouble(term[2]));
            } else {
                c = String.valueOf(v).compareTo(term[2]);
            }
            boolean ok = term[1].equals("=") ? c == 0 : term[1].equals("!=") || term[1].equals("<>") ? c != 0
                    : term[1].equals("<") ? c < 0 : term[1].equals("<=") ? c <= 0 : term[1].equals(">") ? c > 0 : c >= 0;
            if (!ok) {
                return false;
            }
        }
        return true;
    }
}
