// Stand-in for the FXall TCPI API's CFXLeg: one leg of an FX order: dates, amounts, rate components and requirements (allocations)
package com.fxall.coreOrder;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class CFXLeg {
    /** getValue key of the leg's unique swap identifier */
    public static final String USILEG = "USI_LEG";
    private final Vector<CFXRateComponent> components = new Vector<CFXRateComponent>();
    private final Vector<CFXRequirement> requirements = new Vector<CFXRequirement>();

    private final Map<String, Object> values = new HashMap<String, Object>();

    public Object getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, String value) {
        values.put(key, value);
    }
    private Integer num;
    private String valueDateType;
    private String valueDate;
    private Boolean takerBuysBase;
    private String spotDate;
    private String dealtCurrency;
    private String dealtAmount;
    private String contraAmount;
    private String riskCurrency;
    private String riskAmount;
    private String takerLegCustom;
    private String makerLegCustom;

    public Integer Num() {
        return num;
    }

    public void Num(Integer value) {
        num = value;
    }

    public String ValueDateType() {
        return valueDateType;
    }

    public void ValueDateType(String value) {
        valueDateType = value;
    }

    public String ValueDate() {
        return valueDate;
    }

    public void ValueDate(String value) {
        valueDate = value;
    }

    public Boolean TakerBuysBase() {
        return takerBuysBase;
    }

    public void TakerBuysBase(Boolean value) {
        takerBuysBase = value;
    }

    public String SpotDate() {
        return spotDate;
    }

    public void SpotDate(String value) {
        spotDate = value;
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

    public String RiskCurrency() {
        return riskCurrency;
    }

    public void RiskCurrency(String value) {
        riskCurrency = value;
    }

    public String RiskAmount() {
        return riskAmount;
    }

    public void RiskAmount(String value) {
        riskAmount = value;
    }

    public String TakerLegCustom() {
        return takerLegCustom;
    }

    public void TakerLegCustom(String value) {
        takerLegCustom = value;
    }

    public String MakerLegCustom() {
        return makerLegCustom;
    }

    public void MakerLegCustom(String value) {
        makerLegCustom = value;
    }

    public void AddComponent(CFXRateComponent component) {
        components.add(component);
    }

    public Enumeration<?> Components() {
        return components.elements();
    }

    public void AddRequirement(CFXRequirement requirement) {
        requirements.add(requirement);
    }

    public Enumeration<?> Requirements() {
        return requirements.elements();
    }

    public int NumRequirements() {
        return requirements.size();
    }
}
