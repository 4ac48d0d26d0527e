/*
 * Adds the four enable flags of IEXAlternativeData to the shared IEX property list, placing them
 * between the trading API version and the log level. These flags decide which output ports the
 * operator creates and which commands it accepts.
 */
package com.melnodor.sb.adapter.iex.rest.alternative;

import com.melnodor.sb.adapter.iex.IEXBaseBeanInfo;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;

public class IEXAlternativeDataBeanInfo extends IEXBaseBeanInfo {
	
	public static final String ENABLE_CRYPTO_BOOK_DISPLAY_NAME = "Enable Cryptocurrency Book";
	public static final String ENABLE_CRYPTO_BOOK_DESCRIPTION = "If checked the Cryptocurrency Book port to will be enable for querying of current snapshot of the book for a specified cryptocurrency.";
	public static final String ENABLE_CRYPTO_BOOK_PROPERTY_NAME = "enableCryptoBook";
	public static final String ENABLE_CRYPTO_PRICE_DISPLAY_NAME = "Enable Cryptocurrency Price";
	public static final String ENABLE_CRYPTO_PRICE_DESCRIPTION = "If checked the Cryptocurrency Price port to will be enable for querying of the price for a specified cryptocurrency.";
	public static final String ENABLE_CRYPTO_PRICE_PROPERTY_NAME = "enableCryptoPrice";
	public static final String ENABLE_CRYPTO_QUOTE_DISPLAY_NAME = "Enable Cryptocurrency Quote";
	public static final String ENABLE_CRYPTO_QUOTE_DESCRIPTION = "If checked the Cryptocurrency Quote port to will be enable for querying of the quote for a specified cryptocurrency.";
	public static final String ENABLE_CRYPTO_QUOTE_PROPERTY_NAME = "enableCryptoQuote";
	public static final String ENABLE_SENTIMENT_DISPLAY_NAME = "Enable Social Sentiment";
	public static final String ENABLE_SENTIMENT_DESCRIPTION = "If checked the Social Sentiment port to will be enable for querying of social sentiment data from StockTwits.";
	public static final String ENABLE_SENTIMENT_PROPERTY_NAME = "enableSocialSentiment";

	@Override
	protected Class<?> getBeanInfoClass() {
		// Points the descriptors at IEXAlternativeData, whose enable accessors, such as
		// isEnableCryptoBook, back the four flag properties.
		return IEXAlternativeData.class;
	}

	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		// The base array is copied into an ArrayList because the list from Arrays.asList has a
		// fixed size and rejects add.
		ArrayList<SBPropertyDescriptor> p = new ArrayList<SBPropertyDescriptor>(
				Arrays.asList(super.getPropertyDescriptorsChecked()));
		
		// Each insert goes at index 3, just before the log level entry from the base list, and
		// pushes the earlier inserts down. Adding sentiment, quote, price and book in that order
		// leaves book, price, quote and sentiment at indexes 3 to 6, with log level at 7.
		p.add(3, new SBPropertyDescriptor(ENABLE_SENTIMENT_PROPERTY_NAME, getBeanInfoClass())
				.displayName(ENABLE_SENTIMENT_DISPLAY_NAME).description(ENABLE_SENTIMENT_DESCRIPTION).optional());
		p.add(3, new SBPropertyDescriptor(ENABLE_CRYPTO_QUOTE_PROPERTY_NAME, getBeanInfoClass())
				.displayName(ENABLE_CRYPTO_QUOTE_DISPLAY_NAME).description(ENABLE_CRYPTO_QUOTE_DESCRIPTION).optional());
		p.add(3, new SBPropertyDescriptor(ENABLE_CRYPTO_PRICE_PROPERTY_NAME, getBeanInfoClass())
				.displayName(ENABLE_CRYPTO_PRICE_DISPLAY_NAME).description(ENABLE_CRYPTO_PRICE_DESCRIPTION).optional());
		p.add(3, new SBPropertyDescriptor(ENABLE_CRYPTO_BOOK_PROPERTY_NAME, getBeanInfoClass())
				.displayName(ENABLE_CRYPTO_BOOK_DISPLAY_NAME).description(ENABLE_CRYPTO_BOOK_DESCRIPTION).optional());

		return p.toArray(new SBPropertyDescriptor[0]);
	}
}
