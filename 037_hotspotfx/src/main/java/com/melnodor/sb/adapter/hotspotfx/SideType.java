/*
 * Lists the two trade sides, Buy and Sell, as plain constants.
 */
package com.melnodor.sb.adapter.hotspotfx;

public enum SideType {
    Buy, Sell
}
