// Stand-in for the FXall TCPI API's FixingOrderDetails: the fixing of a fixing order
package com.fxall.coreOrder;

public class FixingOrderDetails {
    private String fixingDate;
    private String fixingSeries;
    private String fixingTime;
    private String fixingTimeZone;
    private String gMTFixingDate;
    private String gMTFixingTime;
    private String makerFixingKey;

    public String FixingDate() {
        return fixingDate;
    }

    public void FixingDate(String value) {
        fixingDate = value;
    }

    public String FixingSeries() {
        return fixingSeries;
    }

    public void FixingSeries(String value) {
        fixingSeries = value;
    }

    public String FixingTime() {
        return fixingTime;
    }

    public void FixingTime(String value) {
        fixingTime = value;
    }

    public String FixingTimeZone() {
        return fixingTimeZone;
    }

    public void FixingTimeZone(String value) {
        fixingTimeZone = value;
    }

    public String GMTFixingDate() {
        return gMTFixingDate;
    }

    public void GMTFixingDate(String value) {
        gMTFixingDate = value;
    }

    public String GMTFixingTime() {
        return gMTFixingTime;
    }

    public void GMTFixingTime(String value) {
        gMTFixingTime = value;
    }

    public String MakerFixingKey() {
        return makerFixingKey;
    }

    public void MakerFixingKey(String value) {
        makerFixingKey = value;
    }
}
