// Stand-in for the FXall TCPI API's PriceSide: the side of a rate component
package com.fxall.constants;

public enum PriceSide {
    BID, ASK, TWO_WAY
}
