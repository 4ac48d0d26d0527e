// Stand-in for the FXall TCPI API's CFXOrder: the FX part of an order: currencies, amounts and legs
package com.fxall.coreOrder;

import com.fxall.constants.CFXOrderType;

import java.util.Enumeration;
import java.util.Vector;

public class CFXOrder implements IInstrumentOrder {
    private final Vector<CFXLeg> legs = new Vector<CFXLeg>();
    private CFXOrderType type = CFXOrderType.SPOT;
    private String baseCurrency;
    private String termsCurrency;
    private String dealtCurrency;
    private String dealtAmount;
    private String contraAmount;
    private int baseAmountDPs;
    private int termsAmountDPs;
    private String roundDownCurrencies;
    private String emergingMarketCurrency;
    private EmergingMarketDetails additionalCurrencyInfo;

    public CFXOrderType Type() {
        return type;
    }

    public void Type(CFXOrderType value) {
        type = value;
    }

    public String BaseCurrency() {
        return baseCurrency;
    }

    public void BaseCurrency(String value) {
        baseCurrency = value;
    }

    public String TermsCurrency() {
        return termsCurrency;
    }

    public void TermsCurrency(String value) {
        termsCurrency = value;
    }

    public String DealtCurrency() {
        return dealtCurrency;
    }

    public void DealtCurrency(String value) {
        dealtCurrency = value;
    }

    public String DealtAmount() {
        return dealtAmount;
    }

    public void DealtAmount(String value) {
        dealtAmount = value;
    }

    public String ContraAmount() {
        return contraAmount;
    }

    public void ContraAmount(String value) {
        contraAmount = value;
    }

    public int BaseAmountDPs() {
        return baseAmountDPs;
    }

    public void BaseAmountDPs(int value) {
        baseAmountDPs = value;
    }

    public int TermsAmountDPs() {
        return termsAmountDPs;
    }

    public void TermsAmountDPs(int value) {
        termsAmountDPs = value;
    }

    public String RoundDownCurrencies() {
        return roundDownCurrencies;
    }

    public void RoundDownCurrencies(String value) {
        roundDownCurrencies = value;
    }

    public String EmergingMarketCurrency() {
        return emergingMarketCurrency;
    }

    public void EmergingMarketCurrency(String value) {
        emergingMarketCurrency = value;
    }

    public EmergingMarketDetails AdditionalCurrencyInfo() {
        return additionalCurrencyInfo;
    }

    public void AdditionalCurrencyInfo(EmergingMarketDetails value) {
        additionalCurrencyInfo = value;
    }

    public void AddLeg(CFXLeg leg) {
        legs.add(leg);
    }

    public Enumeration<?> Legs() {
        return legs.elements();
    }

    public int NumLegs() {
        return legs.size();
    }
}
