/*
 * Holds one mutable int field, num, which starts at zero.
 */
package com.melnodor.sb.appgen;

public class OuterNonManagedObj {
    int num = 0;
}
