package com.melnodor.sb.operator.kudu;

/**
 * Bean info for StreamBase Kudu plugin.
 *
 */
public class KuduUpdateBeanInfo extends KuduWriteBaseBeanInfo
{

    /*
     * We are inheriting from super class KuduWriteBaseBeanInfo
     */
}
