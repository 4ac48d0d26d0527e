// Stand-in for the FXall TCPI API's CFXRateComponent: a side of a leg's rate, with the maker's quote for it
package com.fxall.coreOrder;

import com.fxall.constants.PriceSide;

public class CFXRateComponent {
    private Integer num;
    private String currencyPair;
    private CFXQuote indicativeQuote;
    private CFXQuote quote;
    private Object quoteBreakdown;
    private PriceSide side = PriceSide.TWO_WAY;
    private Integer spotDecimalPlaces;
    private Integer fwdPtsDecimalPlaces;
    private Integer fwdPtsCoefficient;
    private Integer fractionalDecimalPlaces;
    private Integer fractionalFwdPtsDecimalPlaces;
    private Integer allInDecimalPlaces;
    private String size;

    public Integer Num() {
        return num;
    }

    public void Num(Integer value) {
        num = value;
    }

    public String CurrencyPair() {
        return currencyPair;
    }

    public void CurrencyPair(String value) {
        currencyPair = value;
    }

    public CFXQuote IndicativeQuote() {
        return indicativeQuote;
    }

    public void IndicativeQuote(CFXQuote value) {
        indicativeQuote = value;
    }

    public CFXQuote Quote() {
        return quote;
    }

    public void Quote(CFXQuote value) {
        quote = value;
    }

    public Object QuoteBreakdown() {
        return quoteBreakdown;
    }

    public void QuoteBreakdown(Object value) {
        quoteBreakdown = value;
    }

    public PriceSide Side() {
        return side;
    }

    public void Side(PriceSide value) {
        side = value;
    }

    public Integer SpotDecimalPlaces() {
        return spotDecimalPlaces;
    }

    public void SpotDecimalPlaces(Integer value) {
        spotDecimalPlaces = value;
    }

    public Integer FwdPtsDecimalPlaces() {
        return fwdPtsDecimalPlaces;
    }

    public void FwdPtsDecimalPlaces(Integer value) {
        fwdPtsDecimalPlaces = value;
    }

    public Integer FwdPtsCoefficient() {
        return fwdPtsCoefficient;
    }

    public void FwdPtsCoefficient(Integer value) {
        fwdPtsCoefficient = value;
    }

    public Integer FractionalDecimalPlaces() {
        return fractionalDecimalPlaces;
    }

    public void FractionalDecimalPlaces(Integer value) {
        fractionalDecimalPlaces = value;
    }

    public Integer FractionalFwdPtsDecimalPlaces() {
        return fractionalFwdPtsDecimalPlaces;
    }

    public void FractionalFwdPtsDecimalPlaces(Integer value) {
        fractionalFwdPtsDecimalPlaces = value;
    }

    public Integer AllInDecimalPlaces() {
        return allInDecimalPlaces;
    }

    public void AllInDecimalPlaces(Integer value) {
        allInDecimalPlaces = value;
    }

    public String Size() {
        return size;
    }

    public void Size(String value) {
        size = value;
    }
}
