// Stand-in for the subject rules of Rendezvous: dot-separated elements, "*" matching one element and ">" the rest.
package com.tibco.tibrv;

final class Subjects {
    private Subjects() {
    }

    static void check(String subject, boolean wildcardsAllowed) throws TibrvException {
        if (subject == null || subject.isEmpty() || subject.length() > 255) {
            throw new TibrvException("Invalid subject: " + subject, TibrvException.INVALID_SUBJECT);
        }
        String[] elements = subject.split("\\.", -1);
        for (int i = 0; i < elements.length; ++i) {
            String e = elements[i];
            boolean wildcard = e.equals("*") || e.equals(">");
            if (e.isEmpty() || (wildcard && !wildcardsAllowed) || (e.equals(">") && i != elements.length - 1)) {
                throw new TibrvException("Invalid subject: " + subject, TibrvException.INVALID_SUBJECT);
            }
        }
    }

    static boolean matches(String pattern, String subject) {
        String[] p = pattern.split("\\.");
        String[] s = subject.split("\\.");
        for (int i = 0; i < p.length; ++i) {
            if (p[i].equals(">")) {
                return s.length > i;
            }
            if (i >= s.length || !(p[i].equals("*") || p[i].equals(s[i]))) {
                return false;
            }
        }
        return p.length == s.length;
    }
}
