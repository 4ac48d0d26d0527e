// Stand-in for the FXall TCPI API's CFXRequirement: an allocation of a leg to an account
package com.fxall.coreOrder;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class CFXRequirement {
    /** getValue key of the requirement's unique swap identifier */
    public static final String USIREQ = "USI_REQ";
    private final Vector<CFXSettlementDetails> settlementDetails = new Vector<CFXSettlementDetails>();

    private final Map<String, Object> values = new HashMap<String, Object>();

    public Object getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, String value) {
        values.put(key, value);
    }
    private Integer num;
    private String account;
    private String accountLongName;
    private String makerCustom;
    private String takerAccountName;
    private String takerCustom;
    private String makerId;
    private String contraAmount;
    private String dealtAmount;
    private String dealtCurrency;
    private Boolean takerBuysBase;
    private Boolean indicativeTakerBuysBase;
    private String takerId;

    public Integer Num() {
        return num;
    }

    public void Num(Integer value) {
        num = value;
    }

    public String Account() {
        return account;
    }

    public void Account(String value) {
        account = value;
    }

    public String AccountLongName() {
        return accountLongName;
    }

    public void AccountLongName(String value) {
        accountLongName = value;
    }

    public String MakerCustom() {
        return makerCustom;
    }

    public void MakerCustom(String value) {
        makerCustom = value;
    }

    public String TakerAccountName() {
        return takerAccountName;
    }

    public void TakerAccountName(String value) {
        takerAccountName = value;
    }

    public String TakerCustom() {
        return takerCustom;
    }

    public void TakerCustom(String value) {
        takerCustom = value;
    }

    public String MakerId() {
        return makerId;
    }

    public void MakerId(String value) {
        makerId = value;
    }

    public String ContraAmount() {
        return contraAmount;
    }

    public void ContraAmount(String value) {
        contraAmount = value;
    }

    public String DealtAmount() {
        return dealtAmount;
    }

    public void DealtAmount(String value) {
        dealtAmount = value;
    }

    public String DealtCurrency() {
        return dealtCurrency;
    }

    public void DealtCurrency(String value) {
        dealtCurrency = value;
    }

    public Boolean TakerBuysBase() {
        return takerBuysBase;
    }

    public void TakerBuysBase(Boolean value) {
        takerBuysBase = value;
    }

    public Boolean IndicativeTakerBuysBase() {
        return indicativeTakerBuysBase;
    }

    public void IndicativeTakerBuysBase(Boolean value) {
        indicativeTakerBuysBase = value;
    }

    public String TakerId() {
        return takerId;
    }

    public void TakerId(String value) {
        takerId = value;
    }

    public void AddSettlementDetails(CFXSettlementDetails details) {
        settlementDetails.add(details);
    }

    public Enumeration<?> SettlementDetails() {
        return settlementDetails.elements();
    }
}
