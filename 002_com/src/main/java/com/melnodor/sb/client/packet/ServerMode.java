/*
 * Integer codes for server modes HAOFF, PRIMARY and SECONDARY, numbered 0 to 2.
 */
package com.melnodor.sb.client.packet;

/**
 * Server mode definitions.
 */
public interface ServerMode
{

    public static final int HAOFF = 0;
    public static final int PRIMARY = 1;
    public static final int SECONDARY = 2;

}
