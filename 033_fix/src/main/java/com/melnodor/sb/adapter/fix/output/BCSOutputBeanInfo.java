package com.melnodor.sb.adapter.fix.output;

/**
 * Settings for the BCS FIX Output adapter.
 */

public class BCSOutputBeanInfo extends FIXOutputBaseBeanInfo {
}
