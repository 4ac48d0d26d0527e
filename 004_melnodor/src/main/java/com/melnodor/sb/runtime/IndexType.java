/*
 * Enumerates the index kinds (hash, btree and none), each with a byte code, a short parameter
 * string and a display description. toString and asParamValue both return the short string, so
 * fromParamValue turns it back into the same constant.
 */
package com.melnodor.sb.runtime;

public enum IndexType
{
    HASH((byte)1, "hash", "Unordered, no ranges (hash)"), 
    BTREE((byte)2, "btree", "Ordered, with ranges (btree)"), 
    
    NONE((byte)0, "none", "No index type" ),                
	;
    
    private final byte 		m_byteValue;
    private final String    m_shortDescription;
    private final String   	m_displayString;
    
    IndexType(int byteValue, String shortDescription, String displayString)
    {
        m_byteValue = (byte)byteValue;
        m_shortDescription = shortDescription;
        m_displayString = displayString;
    } 

    public String asParamValue()
    {
        return m_shortDescription;
    }
    
    /**
     * Matching is exact and case-sensitive against the short strings, such as "btree". A null or
     * unknown value returns defaultValue.
     */
    public static IndexType fromParamValue(String paramValue, IndexType defaultValue)
    {
        if (paramValue != null) {
            for (IndexType it: values())
                if (it.asParamValue().equals(paramValue))
                    return it;
        }
        return defaultValue;
    }
    
    public String getDisplayString()
    {
        return m_displayString;
    }
    
    @Override
    public String toString()
    {
        return m_shortDescription;
    }
}
