package com.melnodor.sb.util;

import java.io.Serializable;

/**
 * Base class for all SB objects we want to be Serializable
 */
public class SerializableObject implements Serializable
{
}
