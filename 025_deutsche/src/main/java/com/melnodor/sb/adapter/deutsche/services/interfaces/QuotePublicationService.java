/*
 * Publishes one subscription's quotes from a holder together with an average value.
 */
package com.melnodor.sb.adapter.deutsche.services.interfaces;

import com.melnodor.sb.adapter.deutsche.util.QuotesHolder;

public interface QuotePublicationService {

	void doOneSubscription(QuotesHolder quotesHolder, double average);

}
