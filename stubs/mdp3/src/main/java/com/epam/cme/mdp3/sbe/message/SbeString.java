// Stand-in for the CME MDP3 handler's reusable fixed-capacity string holder.
package com.epam.cme.mdp3.sbe.message;

public class SbeString {
    private final char[] chars;
    private int length;

    private SbeString(int capacity) {
        chars = new char[capacity];
    }

    public static SbeString allocate(int capacity) {
        return new SbeString(capacity);
    }

    /** Holds the value, cut to the capacity. */
    public void setValue(String value) {
        length = Math.min(value.length(), chars.length);
        value.getChars(0, length, chars, 0);
    }

    public String getString() {
        return new String(chars, 0, length);
    }
}
