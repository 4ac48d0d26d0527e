package com.melnodor.sb.adapter.fix.output;

/**
 * Settings for the Barclays BARX Output adapter.
 */
public class BarclaysBARXOutputBeanInfo extends FIXOutputBaseBeanInfo {
}
