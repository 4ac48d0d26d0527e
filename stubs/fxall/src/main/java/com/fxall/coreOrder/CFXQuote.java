// Stand-in for the FXall TCPI API's CFXQuote: a maker's price for a rate component
package com.fxall.coreOrder;

public class CFXQuote {
    private String spotRate;
    private String forwardPoints;
    private String allInRate;
    private Boolean indicative;
    private String reference;
    private Integer timeToLive;

    public String SpotRate() {
        return spotRate;
    }

    public void SpotRate(String value) {
        spotRate = value;
    }

    public String ForwardPoints() {
        return forwardPoints;
    }

    public void ForwardPoints(String value) {
        forwardPoints = value;
    }

    public String AllInRate() {
        return allInRate;
    }

    public void AllInRate(String value) {
        allInRate = value;
    }

    public Boolean Indicative() {
        return indicative;
    }

    public void Indicative(Boolean value) {
        indicative = value;
    }

    public String Reference() {
        return reference;
    }

    public void Reference(String value) {
        reference = value;
    }

    public Integer TimeToLive() {
        return timeToLive;
    }

    public void TimeToLive(Integer value) {
        timeToLive = value;
    }

    private String size;

    public String getSize() {
        return size;
    }

    public void setSize(String value) {
        size = value;
    }
}
