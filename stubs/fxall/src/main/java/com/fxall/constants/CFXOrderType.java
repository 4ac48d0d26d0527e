// Stand-in for the FXall TCPI API's CFXOrderType: the kind of an FX order
package com.fxall.constants;

public enum CFXOrderType {
    SPOT, OUTRIGHT, SWAP, NDF
}
