// Stand-in for the RFA Java client: a series (entries without keys), with optional summary data.
package com.reuters.rfa.omm;

public class OMMSeries extends OMMContainer {
    OMMSeries(int flags) {
        super(OMMTypes.SERIES, flags);
    }
}
