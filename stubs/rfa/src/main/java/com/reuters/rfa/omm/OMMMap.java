// Stand-in for the RFA Java client: a map (keyed entries with actions), with optional summary data.
package com.reuters.rfa.omm;

public class OMMMap extends OMMContainer {
    OMMMap(int flags) {
        super(OMMTypes.MAP, flags);
    }

    short keyType;
}
