package com.melnodor.sb.adapter.fix.output;

/**
 * Settings for the Bovespa Entry Point adapter.
 */

public class BMFBovespaEntryPointOutputBeanInfo extends FIXOutputBaseBeanInfo {
}
