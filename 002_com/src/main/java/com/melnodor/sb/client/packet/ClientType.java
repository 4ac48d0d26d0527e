/*
 * Integer codes for the client type field that HelloPacket sends.
 */
package com.melnodor.sb.client.packet;

/**
 * Client type definitions.
 */
public interface ClientType
{
    public static final int CLIENT = 0;
    public static final int SERVER = 1;
}
