package com.melnodor.sb.adapter.fix.output;

/**
 * Settings for the Deutsche Bank Autobahn Classic FIX Output adapter.
 */
public class DBClassicFIXOutputBeanInfo extends FIXOutputBaseBeanInfo {
}
