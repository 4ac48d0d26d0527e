package com.melnodor.sb.adapter.fix.output;

/**
 * Settings for the Bloomberg Tradebook FX Output adapter.
 */
@SuppressWarnings("nls")
public class BloombergTradebookFXOutputBeanInfo extends FIXOutputBaseBeanInfo {
}
