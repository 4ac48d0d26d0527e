// Stand-in for the RFA Java client: an array of primitive values.
package com.reuters.rfa.omm;

public class OMMArray extends OMMContainer {
    OMMArray(int flags) {
        super(OMMTypes.ARRAY, flags);
    }
}
