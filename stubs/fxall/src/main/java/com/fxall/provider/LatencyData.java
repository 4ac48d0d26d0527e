// Stand-in for the FXall TCPI API's LatencyData: the venue's report of the maker's response times (ms over the long, medium and short term)
package com.fxall.provider;

public class LatencyData {
    private final int longTerm;
    private final int medTerm;
    private final int shortTerm;

    public LatencyData(int longTerm, int medTerm, int shortTerm) {
        this.longTerm = longTerm;
        this.medTerm = medTerm;
        this.shortTerm = shortTerm;
    }

    public int getLongTerm() {
        return longTerm;
    }

    public int getMedTerm() {
        return medTerm;
    }

    public int getShortTerm() {
        return shortTerm;
    }
}
