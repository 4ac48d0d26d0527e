package com.melnodor.sb.operator.opc;

/**
 * Bean info for the OPCUABrowser operator.
 * 
 */
public class OPCUABrowserBeanInfo extends OPCBaseBeanInfo
{
    /**
     * The Introspector pairs this class with OPCUABrowser by name, so rename both together.
     */
    @Override
    protected Class<?> getBeanInfoClass()
    {
        return OPCUABrowser.class;
    }
}
