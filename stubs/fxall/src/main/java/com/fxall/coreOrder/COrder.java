// Stand-in for the FXall TCPI API's COrder: an order and its parts; toXML writes its properties
package com.fxall.coreOrder;

import com.fxall.constants.COrderState;
import com.fxall.constants.OfferToDealVariants;
import com.fxall.constants.TradingProtocol;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class COrder implements ICOrder {
    private final Vector<CDealRemarks> dealRemarks = new Vector<CDealRemarks>();
    private final Vector<IInstrumentOrder> instrumentOrders = new Vector<IInstrumentOrder>();
    private boolean mbeOrder;
    private String fXallId;
    private Boolean autoTradable;
    private String dealDate;
    private String dealTime;
    private Boolean execOnSpot;
    private String fee;
    private String feeCurrency;
    private String inCompFiveOrMore;
    private String instrument;
    private String makerGroupName;
    private String makerId;
    private String makerInstitution;
    private String makerLocation;
    private String makerName;
    private String makerOrderConfirmation;
    private String makerOrderCustom;
    private String makerOrderReference;
    private Boolean nonNegotiated;
    private Integer numCompetitors;
    private Integer orderBatchCount;
    private Integer orderBatchId;
    private String originalFXallId;
    private String originalMakerId;
    private String originalTakerId;
    private OfferToDealVariants otdVariant = OfferToDealVariants.AT_QUOTE;
    private String primeBrokerTaker;
    private TradingProtocol protocol = TradingProtocol.CLASSIC_RFQ;
    private Boolean serverMatched;
    private COrderState state = COrderState.LIVE;
    private String takerGroupName;
    private String takerId;
    private String takerInstitution;
    private String takerName;
    private String takerOrderConfirmation;
    private String takerOrderCustom;
    private String takerOrderReference;
    private Boolean truncationOrder;
    private FixingOrderDetails fixingOrderDetails;

    public String FXallId() {
        return fXallId;
    }

    public void FXallId(String value) {
        fXallId = value;
    }

    public Boolean AutoTradable() {
        return autoTradable;
    }

    public void AutoTradable(Boolean value) {
        autoTradable = value;
    }

    public String DealDate() {
        return dealDate;
    }

    public void DealDate(String value) {
        dealDate = value;
    }

    public String DealTime() {
        return dealTime;
    }

    public void DealTime(String value) {
        dealTime = value;
    }

    public Boolean ExecOnSpot() {
        return execOnSpot;
    }

    public void ExecOnSpot(Boolean value) {
        execOnSpot = value;
    }

    public String Fee() {
        return fee;
    }

    public void Fee(String value) {
        fee = value;
    }

    public String FeeCurrency() {
        return feeCurrency;
    }

    public void FeeCurrency(String value) {
        feeCurrency = value;
    }

    public String InCompFiveOrMore() {
        return inCompFiveOrMore;
    }

    public void InCompFiveOrMore(String value) {
        inCompFiveOrMore = value;
    }

    public String Instrument() {
        return instrument;
    }

    public void Instrument(String value) {
        instrument = value;
    }

    public String MakerGroupName() {
        return makerGroupName;
    }

    public void MakerGroupName(String value) {
        makerGroupName = value;
    }

    public String MakerId() {
        return makerId;
    }

    public void MakerId(String value) {
        makerId = value;
    }

    public String MakerInstitution() {
        return makerInstitution;
    }

    public void MakerInstitution(String value) {
        makerInstitution = value;
    }

    public String MakerLocation() {
        return makerLocation;
    }

    public void MakerLocation(String value) {
        makerLocation = value;
    }

    public String MakerName() {
        return makerName;
    }

    public void MakerName(String value) {
        makerName = value;
    }

    public String MakerOrderConfirmation() {
        return makerOrderConfirmation;
    }

    public void MakerOrderConfirmation(String value) {
        makerOrderConfirmation = value;
    }

    public String MakerOrderCustom() {
        return makerOrderCustom;
    }

    public void MakerOrderCustom(String value) {
        makerOrderCustom = value;
    }

    public String MakerOrderReference() {
        return makerOrderReference;
    }

    public void MakerOrderReference(String value) {
        makerOrderReference = value;
    }

    public Boolean NonNegotiated() {
        return nonNegotiated;
    }

    public void NonNegotiated(Boolean value) {
        nonNegotiated = value;
    }

    public Integer NumCompetitors() {
        return numCompetitors;
    }

    public void NumCompetitors(Integer value) {
        numCompetitors = value;
    }

    public Integer OrderBatchCount() {
        return orderBatchCount;
    }

    public void OrderBatchCount(Integer value) {
        orderBatchCount = value;
    }

    public Integer OrderBatchId() {
        return orderBatchId;
    }

    public void OrderBatchId(Integer value) {
        orderBatchId = value;
    }

    public String OriginalFXallId() {
        return originalFXallId;
    }

    public void OriginalFXallId(String value) {
        originalFXallId = value;
    }

    public String OriginalMakerId() {
        return originalMakerId;
    }

    public void OriginalMakerId(String value) {
        originalMakerId = value;
    }

    public String OriginalTakerId() {
        return originalTakerId;
    }

    public void OriginalTakerId(String value) {
        originalTakerId = value;
    }

    public OfferToDealVariants OtdVariant() {
        return otdVariant;
    }

    public void OtdVariant(OfferToDealVariants value) {
        otdVariant = value;
    }

    public String PrimeBrokerTaker() {
        return primeBrokerTaker;
    }

    public void PrimeBrokerTaker(String value) {
        primeBrokerTaker = value;
    }

    public TradingProtocol Protocol() {
        return protocol;
    }

    public void Protocol(TradingProtocol value) {
        protocol = value;
    }

    public Boolean ServerMatched() {
        return serverMatched;
    }

    public void ServerMatched(Boolean value) {
        serverMatched = value;
    }

    public COrderState State() {
        return state;
    }

    public void State(COrderState value) {
        state = value;
    }

    public String TakerGroupName() {
        return takerGroupName;
    }

    public void TakerGroupName(String value) {
        takerGroupName = value;
    }

    public String TakerId() {
        return takerId;
    }

    public void TakerId(String value) {
        takerId = value;
    }

    public String TakerInstitution() {
        return takerInstitution;
    }

    public void TakerInstitution(String value) {
        takerInstitution = value;
    }

    public String TakerName() {
        return takerName;
    }

    public void TakerName(String value) {
        takerName = value;
    }

    public String TakerOrderConfirmation() {
        return takerOrderConfirmation;
    }

    public void TakerOrderConfirmation(String value) {
        takerOrderConfirmation = value;
    }

    public String TakerOrderCustom() {
        return takerOrderCustom;
    }

    public void TakerOrderCustom(String value) {
        takerOrderCustom = value;
    }

    public String TakerOrderReference() {
        return takerOrderReference;
    }

    public void TakerOrderReference(String value) {
        takerOrderReference = value;
    }

    public Boolean TruncationOrder() {
        return truncationOrder;
    }

    public void TruncationOrder(Boolean value) {
        truncationOrder = value;
    }

    public FixingOrderDetails FixingOrderDetails() {
        return fixingOrderDetails;
    }

    public void FixingOrderDetails(FixingOrderDetails value) {
        fixingOrderDetails = value;
    }

    /** In competition with other makers: more than one competitor, or five or more. */
    public Boolean InCompetition() {
        return (NumCompetitors() != null && NumCompetitors() > 1) || InCompFiveOrMore() != null;
    }

    public boolean isMbeOrder() {
        return mbeOrder;
    }

    public void setMbeOrder(boolean value) {
        mbeOrder = value;
    }

    public void AddDealRemarks(CDealRemarks remarks) {
        dealRemarks.add(remarks);
    }

    public Enumeration<?> DealRemarks() {
        return dealRemarks.elements();
    }

    public void AddInstrumentOrder(IInstrumentOrder order) {
        instrumentOrders.add(order);
    }

    public Enumeration<?> InstrumentOrders() {
        return instrumentOrders.elements();
    }

    List<IInstrumentOrder> instrumentOrderList() {
        return instrumentOrders;
    }

    public String toXML() {
        return Xml.of("Order", this);
    }
}
