/*
 * Turns one held set of quotes for a subscription into a Quotes tuple and sends it through the
 * host adapter. doOneSubscription chooses the tuple schema from the adapter's latency setting,
 * then dispatches on the subscription's variant. Each variant goes to one of two
 * QuotesSchemaHelper populate methods, given the tenors that variant needs. The subscription and
 * admin services are fetched from the host adapter's service bundle on each call. Populate
 * failures are logged and the quote is dropped; none of the caught exceptions reaches the caller.
 */
package com.melnodor.sb.adapter.deutsche.services.impls;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.deutsche.DBAdapter;
import com.melnodor.sb.adapter.deutsche.schema.QuotesSchemaHelper;
import com.melnodor.sb.adapter.deutsche.schema.QuotesTopSchemaHelper;
import com.melnodor.sb.adapter.deutsche.services.interfaces.AdminEventPublicationService;
import com.melnodor.sb.adapter.deutsche.services.interfaces.QuotePublicationService;
import com.melnodor.sb.adapter.deutsche.services.interfaces.SubscriptionService;
import com.melnodor.sb.adapter.deutsche.util.QuotesHolder;
import com.melnodor.sb.adapter.deutsche.util.VariantType;
import com.melnodor.sb.util.Msg;

import java.text.ParseException;

/**
 * Implementation of the QuotePublicationService.
 *
 */
public class QuotePublicationServiceImpl extends BaseServiceImpl implements QuotePublicationService {

    /**
     * Initialize the publication service.
     *
     * @param hostAdapter - The client adapter.
     */
    public QuotePublicationServiceImpl(DBAdapter hostAdapter) {
        super(hostAdapter);
    }

    /*
     * Nothing to do here -- no state, no threads.
     *
     * (non-Javadoc)
     * @see com.melnodor.sb.adapter.deutsche.services.impls.BaseServiceImpl#init()
     */
    @Override
    public void init() { }

    /**
     * Send a Quote for the specified subscription. The doOneSubscription() call
     * populates a quotes tuple from the held quotes for the passed Subscription,
     * and publishes it to the Quotes output port.
     *
     * @param qh -
     *        holder of quotes and subscription
     * @param defaultAmount
     *        default amount to trade, if none specified in subscription
     */
    @Override
    public void doOneSubscription(QuotesHolder qh, double defaultAmount) {
        // Looked up per call, so the adapter's service bundle must already exist when quotes
        // arrive.
        final AdminEventPublicationService adminService = getHostAdapter().getServices().getAdminEventPublicationService();
        final SubscriptionService subService = getHostAdapter().getServices().getSubscriptionService();
        final Tuple quotesTuple;
        // Checked per quote, so a change to the latency setting takes effect on the next quote.
        if (getHostAdapter().getIncludeLatencyData()) {
            quotesTuple = QuotesTopSchemaHelper.SCHEMA_WITH_LATENCY.createTuple();
        } else {
            quotesTuple = QuotesTopSchemaHelper.SCHEMA.createTuple();
        }
        /*
             * Populate and send the Quotes for the subscription's variant
             */
        try {
            final VariantType variant = qh.sub.getVariant();
            switch (variant) {
            // Forward and NDF pass the near tenor and null for the far tenor.
            case Forward:
            case NDF:
                QuotesSchemaHelper.populateQuotesTuple(subService, adminService,
                        quotesTuple, qh.quotes, qh.sub, qh.sub.getNearTenor(), null, defaultAmount, qh.arrivalTime);
                // Sent only after populate returns; an exception while populating means nothing is
                // sent for this quote.
                getHostAdapter().sendQuotesTuple(quotesTuple);
                break;
            // The custom populate method takes no tenor arguments.
            case CustomForward:
            case CustomNDF:
                QuotesSchemaHelper.populateCustomQuote(subService, adminService,
                        quotesTuple, qh.quotes, qh.sub, defaultAmount, qh.arrivalTime);
                getHostAdapter().sendQuotesTuple(quotesTuple);
                break;
            // Spot passes null for both tenors.
            case Spot:
                QuotesSchemaHelper.populateQuotesTuple(subService, adminService, quotesTuple, qh.quotes, qh.sub,
                        null, null, defaultAmount, qh.arrivalTime);
                getHostAdapter().sendQuotesTuple(quotesTuple);
                break;
            case CustomSpot:
                QuotesSchemaHelper.populateCustomQuote(subService, adminService,
                        quotesTuple, qh.quotes, qh.sub, defaultAmount, qh.arrivalTime);
                getHostAdapter().sendQuotesTuple(quotesTuple);
                break;
            // Swap passes both the near and the far tenor.
            case Swap:
                QuotesSchemaHelper.populateQuotesTuple(subService, adminService, quotesTuple, qh.quotes, qh.sub,
                        qh.sub.getNearTenor(), qh.sub.getFarTenor(), defaultAmount, qh.arrivalTime);
                getHostAdapter().sendQuotesTuple(quotesTuple);
                break;
            // CustomSwap goes through the same generic populate as Swap, with both tenors, not
            // through populateCustomQuote.
            case CustomSwap:
                QuotesSchemaHelper.populateQuotesTuple(subService, adminService,
                        quotesTuple, qh.quotes, qh.sub, qh.sub.getNearTenor(), qh.sub.getFarTenor(), defaultAmount, qh.arrivalTime);
                getHostAdapter().sendQuotesTuple(quotesTuple);
                break;

            // Any other variant is logged and no tuple is sent.
            default:
                hostAdapter.getServices().getLoggingService().error("Unknown quote variant: " + variant);
                break;
            }
        } catch (TupleException e) {
            hostAdapter.getServices().getLoggingService().error("SB TupleException during Quote processing ", e);
        } catch (ParseException e) {
            hostAdapter.getServices().getLoggingService().error("Internal date format processing error: " +
                    e.getLocalizedMessage(), e);
        } catch (StreamBaseException e) {
            // The message includes the quotes object through Msg.format.
            hostAdapter.getServices().getLoggingService().error(Msg.format("Failed to populate quote: {0}", new Object[]{qh.quotes}), e);
        }
    }
}
