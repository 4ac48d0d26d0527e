package com.melnodor.sb.util;

/**
 * A class with an empty main.
 */
public class SBEmptyMain {


    /**
     * Does nothing and returns at once; args is ignored.
     */
    public static void main(final String[] args) 
    {
    }

}
