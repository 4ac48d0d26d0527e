package com.melnodor.sb.adapter.fix.input;

/**
 * BeanInfo for the EBS FIX market data adapter.
 */
public class EBSInputBeanInfo extends FIXInputBaseBeanInfo {
}
