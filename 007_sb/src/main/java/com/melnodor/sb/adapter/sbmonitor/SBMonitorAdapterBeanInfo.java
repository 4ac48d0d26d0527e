/*
 * Describes the adapter's configurable properties as bean property descriptors. Each name pairs
 * with get/set accessors on SBMonitorAdapter by JavaBeans naming, for example "EnableOperator"
 * with getEnableOperator and setEnableOperator. Every descriptor is marked optional.
 */
package com.melnodor.sb.adapter.sbmonitor;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class SBMonitorAdapterBeanInfo extends SimpleBeanInfo
{
    /**
     * Shared with SBMonitorAdapter.typecheck, so URI errors are reported against the same property
     * name declared here.
     */
    public static final String URI_PROPTERY_NAME = "URI";

    @Override
    public PropertyDescriptor[] getPropertyDescriptors()
    {
        try
        {
            // If any descriptor fails introspection, for example because its accessor is absent,
            // the whole array is abandoned and null is returned. In the BeanInfo contract, null
            // means no explicit descriptors are supplied.
            PropertyDescriptor[] p =
            {
                new SBPropertyDescriptor("RemoteConnect", SBMonitorAdapter.class).displayName(
                        "Monitor Remote Server ").description("").optional(),
                new SBPropertyDescriptor(URI_PROPTERY_NAME, SBMonitorAdapter.class).displayName("StreamBase URI").description(
                        "The StreamBase URI for the server to monitor. Blank means the current server.").optional(),
                new SBPropertyDescriptor("ReconnectInterval", SBMonitorAdapter.class).displayName("Reconnect Wait Interval").description(
                        "The number of seconds to wait before attempting to reconnect to the server").optional(),
                new SBPropertyDescriptor("EnableOperator", SBMonitorAdapter.class).displayName("Enable Operator Info").description(
                        "").optional(),
                new SBPropertyDescriptor("EnableModule", SBMonitorAdapter.class).displayName("Enable Module Info").description(
                        "").optional(),
                new SBPropertyDescriptor("EnableThread", SBMonitorAdapter.class).displayName("Enable Thread Info").description(
                        "").optional(),
                new SBPropertyDescriptor("EnableStream", SBMonitorAdapter.class).displayName("Enable Stream Info").description(
                        "").optional(),
                new SBPropertyDescriptor("EnableSystem", SBMonitorAdapter.class).displayName("Enable System Info").description(
                        "").optional(), };
            return p;
        }
        catch (IntrospectionException e)
        {
            System.err.println("Failed to create property descriptors");
            e.printStackTrace();
            return null;
        }
    }
}
