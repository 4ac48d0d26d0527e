// Stand-in for the LiveView server's predicate evaluation: comparisons of fields and literals (== = != <> < <= >
// >=) joined with and/or/not and parentheses, evaluated on a row.
package com.melnodor.liveview.server;

import com.melnodor.sb.Tuple;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Predicate {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:('(?:[^'\\\\]|\\\\.)*'|\"(?:[^\"\\\\]|\\\\.)*\")|(-?\\d+(?:\\.\\d+)?(?:[eE]-?\\d+)?[Ll]?)|(==|!=|<>|<=|>=|&&|\\|\\||[=<>()!])|([A-Za-z_][A-Za-z0-9_]*))");
    private final List<String> tokens = new ArrayList<>();
    private int pos;
    private final Node root;

    private interface Node {
        Object eval(Tuple row) throws Exception;
    }

    Predicate(String text) {
        if (text == null || text.trim().isEmpty()) {
            root = row -> Boolean.TRUE;
            return;
        }
        Matcher m = TOKEN.matcher(text);
        int at = 0;
        while (at < text.length() && m.find(at) && m.start() == at) {
            tokens.add(m.group().trim());
            at = m.end();
        }
        if (!text.substring(at).trim().isEmpty()) {
            throw new IllegalArgumentException("Cannot parse the predicate at: " + text.substring(at));
        }
        root = or();
        if (pos < tokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + tokens.get(pos) + "' in predicate " + text);
        }
    }

    boolean test(Tuple row) {
        try {
            return Boolean.TRUE.equals(root.eval(row));
        } catch (Exception e) {
            return false;
        }
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private Node or() {
        Node left = and();
        while (peek().equalsIgnoreCase("or") || peek().equals("||")) {
            pos++;
            Node l = left, r = and();
            left = row -> Boolean.TRUE.equals(l.eval(row)) || Boolean.TRUE.equals(r.eval(row));
        }
        return left;
    }

    private Node and() {
        Node left = not();
        while (peek().equalsIgnoreCase("and") || peek().equals("&&")) {
            pos++;
            Node l = left, r = not();
            left = row -> Boolean.TRUE.equals(l.eval(row)) && Boolean.TRUE.equals(r.eval(row));
        }
        return left;
    }

    private Node not() {
        if (peek().equalsIgnoreCase("not") || peek().equals("!")) {
            pos++;
            Node n = not();
            return row -> !Boolean.TRUE.equals(n.eval(row));
        }
        return comparison();
    }

    private Node comparison() {
        Node left = primary();
        String op = peek();
        if (op.matches("==|!=|<>|<=|>=|=|<|>")) {
            pos++;
            Node l = left, r = primary();
            return row -> compare(op, l.eval(row), r.eval(row));
        }
        return left;
    }

    private Node primary() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("Incomplete predicate");
        }
        String t = tokens.get(pos++);
        if (t.equals("(")) {
            Node n = or();
            if (!peek().equals(")")) {
                throw new IllegalArgumentException("Missing ')' in predicate");
            }
            pos++;
            return n;
        }
        if (t.startsWith("'") || t.startsWith("\"")) {
            String s = t.substring(1, t.length() - 1).replaceAll("\\\\(.)", "$1");
            return row -> s;
        }
        if (Character.isDigit(t.charAt(0)) || t.startsWith("-")) {
            Double d = Double.valueOf(t.replaceAll("[Ll]$", ""));
            return row -> d;
        }
        if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
            Boolean b = Boolean.valueOf(t.toLowerCase());
            return row -> b;
        }
        if (t.equalsIgnoreCase("null")) {
            return row -> null;
        }
        if (!Character.isLetter(t.charAt(0)) && t.charAt(0) != '_') {
            throw new IllegalArgumentException("Unexpected '" + t + "' in predicate");
        }
        return row -> {
            if (!row.getSchema().hasField(t)) {
                throw new IllegalArgumentException("No field " + t);
            }
            return row.isNull(t) ? null : row.getField(t);
        };
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Boolean compare(String op, Object a, Object b) {
        if (op.equals("==") || op.equals("=")) {
            return eq(a, b);
        }
        if (op.equals("!=") || op.equals("<>")) {
            return !eq(a, b);
        }
        if (a == null || b == null) {
            return false;
        }
        int c = a instanceof Number && b instanceof Number ? Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue())
                : ((Comparable) a.toString()).compareTo(b.toString());
        switch (op) {
        case "<":
            return c < 0;
        case "<=":
            return c <= 0;
        case ">":
            return c > 0;
        default:
            return c >= 0;
        }
    }

    private static boolean eq(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return Objects.equals(a == null ? null : a.toString(), b == null ? null : b.toString());
    }
}
