// Stand-in for the FXall TCPI API's EmergingMarketDetails: the terms of an emerging market (NDF) currency
package com.fxall.coreOrder;

public class EmergingMarketDetails {
    private String businessDayConvention;
    private Boolean deliverable;
    private String disruptionFallback;
    private String financialCenter;
    private String fixingDate;
    private String fixingReference;
    private String fixingTime;
    private String governingLaw;
    private Boolean onShoreMarket;
    private String settlementCurrency;

    public String BusinessDayConvention() {
        return businessDayConvention;
    }

    public void BusinessDayConvention(String value) {
        businessDayConvention = value;
    }

    public Boolean Deliverable() {
        return deliverable;
    }

    public void Deliverable(Boolean value) {
        deliverable = value;
    }

    public String DisruptionFallback() {
        return disruptionFallback;
    }

    public void DisruptionFallback(String value) {
        disruptionFallback = value;
    }

    public String FinancialCenter() {
        return financialCenter;
    }

    public void FinancialCenter(String value) {
        financialCenter = value;
    }

    public String FixingDate() {
        return fixingDate;
    }

    public void FixingDate(String value) {
        fixingDate = value;
    }

    public String FixingReference() {
        return fixingReference;
    }

    public void FixingReference(String value) {
        fixingReference = value;
    }

    public String FixingTime() {
        return fixingTime;
    }

    public void FixingTime(String value) {
        fixingTime = value;
    }

    public String GoverningLaw() {
        return governingLaw;
    }

    public void GoverningLaw(String value) {
        governingLaw = value;
    }

    public Boolean OnShoreMarket() {
        return onShoreMarket;
    }

    public void OnShoreMarket(Boolean value) {
        onShoreMarket = value;
    }

    public String SettlementCurrency() {
        return settlementCurrency;
    }

    public void SettlementCurrency(String value) {
        settlementCurrency = value;
    }
}
