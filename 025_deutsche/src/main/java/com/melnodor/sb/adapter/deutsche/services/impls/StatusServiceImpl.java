/*
 * Builds a status tuple and sends it through the host adapter. A constructor flag picks the trade
 * status schema or the market-data status schema for the object's lifetime: AdapterServicesImpl
 * passes false and AdapterTradeServicesImpl passes true. The caller's tuple is handed both to
 * tuple creation and to populate, alongside the type, object, action and message strings. A
 * TupleException is logged, not thrown.
 */
package com.melnodor.sb.adapter.deutsche.services.impls;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.deutsche.DBAdapter;
import com.melnodor.sb.adapter.deutsche.schema.MarketDataStatusSchemaHelper;
import com.melnodor.sb.adapter.deutsche.schema.TradeStatusSchemaHelper;
import com.melnodor.sb.adapter.deutsche.services.interfaces.StatusService;

/**
 * Implementation of the StatusService facade.
 *
 */
public class StatusServiceImpl extends BaseServiceImpl implements StatusService {
    /**
     * Set once in the constructor and never changed.
     */
    private boolean isTradeStatusService;

    /**
     * Simple class constructor.
     */
    public StatusServiceImpl(DBAdapter hostAdapter,
            boolean isTradeStatusService) {
        super(hostAdapter);
        this.isTradeStatusService = isTradeStatusService;
    }

    /* (non-Javadoc)
     * @see com.melnodor.sb.adapter.deutsche.services.impls.BaseServiceImpl#init()
     */
    @Override
    public void init() { }

    /* (non-Javadoc)
     * @see com.melnodor.sb.adapter.deutsche.services.interfaces.StatusService#sendStatus(StatusService.StatusType, java.lang.String, java.lang.String, java.lang.String, com.melnodor.sb.Tuple)
     */
    @Override
    public void sendStatus(StatusService.StatusType type, String object, String action,
            String message, Tuple tuple) {
        try {
            Tuple t;
            if (this.isTradeStatusService) {
                // A new tuple is made on every call, so successive sends share no tuple state.
                t = TradeStatusSchemaHelper.createTuple(tuple);
                TradeStatusSchemaHelper.populateTuple(t, type.toString(), object, action, message, tuple);
            } else {
                t = MarketDataStatusSchemaHelper.createTuple(tuple);
                MarketDataStatusSchemaHelper.populateTuple(t, type.toString(), object, action, message, tuple);
            }
            // Only reached if creation and population both succeeded.
            hostAdapter.sendStatusTuple(t);
        } catch (TupleException e) {
            // Only e.toString is logged, with no stack trace. The quote-side logging service is
            // used even when this is the trade flavour.
            hostAdapter.getServices().getLoggingService().error("Error sending status tuple: "
                    + e.toString());
        }

    }
}
