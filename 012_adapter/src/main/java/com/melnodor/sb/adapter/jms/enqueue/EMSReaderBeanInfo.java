/*
 * Exposes the base reader's property descriptors unchanged for this reader.
 */
package com.melnodor.sb.adapter.jms.enqueue;

public class EMSReaderBeanInfo extends JMSReaderBaseBeanInfo
{
}
