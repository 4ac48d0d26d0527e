// Stand-in for the FXall TCPI API's ICOrder: an order (quote request, deal, completion) as the maker sees it
package com.fxall.coreOrder;

import com.fxall.constants.COrderState;
import com.fxall.constants.OfferToDealVariants;
import com.fxall.constants.TradingProtocol;

import java.util.Enumeration;

public interface ICOrder {
    String FXallId();

    Boolean AutoTradable();

    String DealDate();

    String DealTime();

    Boolean ExecOnSpot();

    String Fee();

    String FeeCurrency();

    String Instrument();

    String MakerGroupName();

    String MakerId();

    String MakerInstitution();

    String MakerLocation();

    String MakerName();

    String MakerOrderConfirmation();

    String MakerOrderCustom();

    String MakerOrderReference();

    Boolean NonNegotiated();

    Integer NumCompetitors();

    Integer OrderBatchCount();

    Integer OrderBatchId();

    String OriginalFXallId();

    String OriginalMakerId();

    String OriginalTakerId();

    OfferToDealVariants OtdVariant();

    String PrimeBrokerTaker();

    TradingProtocol Protocol();

    Boolean ServerMatched();

    COrderState State();

    String TakerGroupName();

    String TakerId();

    String TakerInstitution();

    String TakerName();

    String TakerOrderConfirmation();

    String TakerOrderCustom();

    String TakerOrderReference();

    Boolean TruncationOrder();

    FixingOrderDetails FixingOrderDetails();

    Boolean InCompetition();

    boolean isMbeOrder();

    void MakerId(String value);

    void MakerName(String value);

    void MakerGroupName(String value);

    /** CDealRemarks */
    Enumeration<?> DealRemarks();

    /** IInstrumentOrder */
    Enumeration<?> InstrumentOrders();

    String toXML();
}
