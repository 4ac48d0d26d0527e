// Stand-in for BLPAPI's Name: an interned element or message-type name (getName gives the same instance for a text).
package com.bloomberglp.blpapi;

import java.util.concurrent.ConcurrentHashMap;

public class Name {
    private static final ConcurrentHashMap<String, Name> NAMES = new ConcurrentHashMap<>();
    private final String text;

    public Name(String text) {
        this.text = text;
    }

    public static Name getName(String text) {
        return NAMES.computeIfAbsent(text, Name::new);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Name && ((Name) o).text.equals(text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
