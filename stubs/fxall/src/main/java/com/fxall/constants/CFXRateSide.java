// Stand-in for the FXall TCPI API's CFXRateSide: the sides a rate component is compared with
package com.fxall.constants;

public final class CFXRateSide {
    public static final PriceSide BID = PriceSide.BID;
    public static final PriceSide ASK = PriceSide.ASK;

    private CFXRateSide() {
    }
}
