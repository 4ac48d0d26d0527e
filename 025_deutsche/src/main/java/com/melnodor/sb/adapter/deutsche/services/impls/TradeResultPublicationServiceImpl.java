/*
 * Copies each TradeResult received in a callback into a tuple and sends it through the host
 * adapter. A single tuple created with the object is refilled for every result, so all calls share
 * it. A TupleException or FxApiException while filling is logged through the trade services'
 * logging service, and that result is not sent.
 */
package com.melnodor.sb.adapter.deutsche.services.impls;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.deutsche.DBAdapter;
import com.melnodor.sb.adapter.deutsche.schema.TradeResultSchemaHelper;
import com.melnodor.sb.adapter.deutsche.services.interfaces.TradeResultPublicationService;

import ratesapi.fx.FxApiException;
import ratesapi.fx.TradeResult;

public class TradeResultPublicationServiceImpl extends BaseServiceImpl implements TradeResultPublicationService {
	/**
	 * Reused for every result; each populate overwrites the previous result's values.
	 */
	private final Tuple tradeResultTuple = TradeResultSchemaHelper.SCHEMA
			.createTuple();

	/**
	 * Initialize the publication service.
	 * 
	 * @param hostAdapter
	 *            - The host adapter
	 */
	public TradeResultPublicationServiceImpl(DBAdapter hostAdapter) {
		super(hostAdapter);
	}

	/*
	 * (non-Javadoc)
	 * @see com.melnodor.sb.adapter.deutsche.services.impls.BaseServiceImpl#init()
	 */
	@Override
	public void init() { /* no work */ }

	/**
	 * Publish a TradeResult to the TradeResult output port.
	 * 
	 * @param tradeResult -
	 *            trade result data captured in callback.
	 */
	@Override
	public void fireTradeResultReceived(TradeResult tradeResult) {
		try {
			TradeResultSchemaHelper.populateTuple(tradeResultTuple, tradeResult);
		} catch (TupleException e) {
			hostAdapter.getTradeServices().getLoggingService()
				.error("SB TupleException during TradeResult processing ", e);
			// Returning here keeps a partly filled tuple from being sent.
			return;
		} catch (FxApiException e) {
			hostAdapter.getTradeServices().getLoggingService()
				.error("AutobahnFX FxApiException during TradeResult processing ", e);
			return;
		}
        // Reached only when populate succeeded.
        hostAdapter.sendTradeResultTuple(tradeResultTuple);
    }
}
