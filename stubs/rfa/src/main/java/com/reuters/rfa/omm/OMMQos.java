// Stand-in for the RFA Java client: a quality of service (timeliness and rate).
package com.reuters.rfa.omm;

public class OMMQos extends OMMData {
    public static final OMMQos QOS_REALTIME_TICK_BY_TICK = new OMMQos(1, 1);

    private final int timeliness;
    private final int rate;

    public OMMQos(int timeliness, int rate) {
        super(OMMTypes.QOS);
        this.timeliness = timeliness;
        this.rate = rate;
    }

    public int getTimeliness() {
        return timeliness;
    }

    public int getRate() {
        return rate;
    }

    @Override
    public String toString() {
        return timeliness == 1 && rate == 1 ? "RT" : "Qos(" + timeliness + "/" + rate + ")";
    }
}
