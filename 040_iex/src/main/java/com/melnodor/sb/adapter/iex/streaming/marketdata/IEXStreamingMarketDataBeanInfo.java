package com.melnodor.sb.adapter.iex.streaming.marketdata;

import com.melnodor.sb.adapter.iex.IEXBaseBeanInfo;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;

/*
 *  BeanInfo class for providing schemas and type information
 */
public class IEXStreamingMarketDataBeanInfo extends IEXBaseBeanInfo {

	/**
	 * The display name for the Enable TOPS property.
	 */
	public static final String ENABLE_TOPS_DISPLAY_NAME = "Enable TOPS";

	/**
	 * The description for the Enable TOPS property.
	 */
	public static final String ENABLE_TOPS_DESCRIPTION = "Enable the TOPS data";

	/**
	 * The property name for the Enable TOPS property.
	 */
	public static final String ENABLE_TOPS_PROPERTY_NAME = "enableTOPS";

	/**
	 * The display name for the Enable Last property.
	 */
	public static final String ENABLE_LAST_DISPLAY_NAME = "Enable Last";

	/**
	 * The description for the Enable Last property.
	 */
	public static final String ENABLE_LAST_DESCRIPTION = "Enable the Last data";

	/**
	 * The property name for the Enable Last property.
	 */
	public static final String ENABLE_LAST_PROPERTY_NAME = "enableLast";

	/**
	 * The display name for the Enable Trade Status property.
	 */
	public static final String ENABLE_TRADE_STATUS_DISPLAY_NAME = "Enable Trade Status";

	/**
	 * The description for the Enable Trade Status property.
	 */
	public static final String ENABLE_TRADE_STATUS_DESCRIPTION = "Enable trading status";

	/**
	 * The property name for the Enable Trade Status property.
	 */
	public static final String ENABLE_TRADE_STATUS_PROPERTY_NAME = "enableTradeStatus";

	/**
	 * The display name for the Enable Book property.
	 */
	public static final String ENABLE_BOOK_DISPLAY_NAME = "Enable Book";

	/**
	 * The description for the Enable Book property.
	 */
	public static final String ENABLE_BOOK_DESCRIPTION = "Enable Book";

	/**
	 * The property name for the Enable Book property.
	 */
	public static final String ENABLE_BOOK_PROPERTY_NAME = "enableBook";

	/**
	 * The display name for the Enable Trade property.
	 */
	public static final String ENABLE_TRADE_DISPLAY_NAME = "Enable Trade";

	/**
	 * The description for the Enable Trade property.
	 */
	public static final String ENABLE_TRADE_DESCRIPTION = "Enable Trade";

	/**
	 * The property name for the Enable Trade property.
	 */
	public static final String ENABLE_TRADE_PROPERTY_NAME = "enableTrade";

	/**
	 * The display name for the Enable Operation Halt Status property.
	 */
	public static final String ENABLE_OP_HALT_STATUS_DISPLAY_NAME = "Enable Operation Halt Status";

	/**
	 * The description for the Enable Operation Halt Status property.
	 */
	public static final String ENABLE_OP_HALT_STATUS_DESCRIPTION = "Enable Operation Halt Status";

	/**
	 * The property name for the Enable Operation Halt Status property.
	 */
	public static final String ENABLE_OP_HALT_STATUS_PROPERTY_NAME = "enableOpHaltStatus";

	/**
	 * The display name for the Enable Security Event property.
	 */
	public static final String ENABLE_SECURITY_EVENT_DISPLAY_NAME = "Enable Security Event";

	/**
	 * The description for the Enable Security Event property.
	 */
	public static final String ENABLE_SECURITY_EVENT_DESCRIPTION = "Enable Security Event";

	/**
	 * The property name for the Enable Security Event property.
	 */
	public static final String ENABLE_SECURITY_EVENT_PROPERTY_NAME = "enableSecurityEvent";

	/**
	 * The display name for the Enable Auction property.
	 */
	public static final String ENABLE_AUCTION_DISPLAY_NAME = "Enable Auction";

	/**
	 * The description for the Enable Auction property.
	 */
	public static final String ENABLE_AUCTION_DESCRIPTION = "Enable Auction";

	/**
	 * The property name for the Enable Auction property.
	 */
	public static final String ENABLE_AUCTION_PROPERTY_NAME = "enableAuction";

	/**
	 * The display name for the Enable SSR Status property.
	 */
	public static final String ENABLE_SSR_STATUS_DISPLAY_NAME = "Enable SSR Status";

	/**
	 * The description for the Enable SSR Status property.
	 */
	public static final String ENABLE_SSR_STATUS_DESCRIPTION = "Enable Short Sale Price Test Status";

	/**
	 * The property name for the Enable SSR Status property.
	 */
	public static final String ENABLE_SSR_STATUS_PROPERTY_NAME = "enableSsrStatus";

	/**
	 * The display name for the Enable System Event property.
	 */
	public static final String ENABLE_SYSTEM_EVENT_DISPLAY_NAME = "Enable System Event";

	/**
	 * The description for the Enable System Event property.
	 */
	public static final String ENABLE_SYSTEM_EVENT_DESCRIPTION = "Enable System Event";

	/**
	 * The property name for the Enable System Event property.
	 */
	public static final String ENABLE_SYSTEM_EVENT_PROPERTY_NAME = "enableSystemEvent";

	/**
	 * The display name for the Enable Trade Brake property.
	 */
	public static final String ENABLE_TRADE_BRAKE_DISPLAY_NAME = "Enable Trade Brake";

	/**
	 * The description for the Enable Trade Brake property.
	 */
	public static final String ENABLE_TRADE_BRAKE_DESCRIPTION = "Enable Trade Brake";

	/**
	 * The property name for the Enable Trade Brake property.
	 */
	public static final String ENABLE_TRADE_BRAKE_PROPERTY_NAME = "enableTradeBrake";

	/**
	 * The display name for the Enable News property.
	 */
	public static final String ENABLE_NEWS_DISPLAY_NAME = "Enable News";

	/**
	 * The description for the Enable News property.
	 */
	public static final String ENABLE_NEWS_DESCRIPTION = "Enable News";

	/**
	 * The property name for the Enable News property.
	 */
	public static final String ENABLE_NEWS_PROPERTY_NAME = "enableNews";

	/**
	 * The display name for the Enable Quote property.
	 */
	public static final String ENABLE_QUOTE_DISPLAY_NAME = "Enable Quote";

	/**
	 * The description for the Enable Quote property.
	 */
	public static final String ENABLE_QUOTE_DESCRIPTION = "Enable Quote";

	/**
	 * The property name for the Enable Quote property.
	 */
	public static final String ENABLE_QUOTE_PROPERTY_NAME = "enableQuote";

	/**
	 * The display name for the Enable Crypto Quote property.
	 */
	public static final String ENABLE_CRYPTO_QUOTE_DISPLAY_NAME = "Enable Crypto Quote";

	/**
	 * The description for the Enable Crypto Quote property.
	 */
	public static final String ENABLE_CRYPTO_QUOTE_DESCRIPTION = "Enable Crypto Quote";

	/**
	 * The property name for the Enable Crypto Quote property.
	 */
	public static final String ENABLE_CRYPTO_QUOTE_PROPERTY_NAME = "enableCryptoQuote";

	/**
	 * The display name for the Enable Crypto Events property.
	 */
	public static final String ENABLE_CRYPTO_EVENT_DISPLAY_NAME = "Enable Crypto Events";

	/**
	 * The description for the Enable Crypto Events property.
	 */
	public static final String ENABLE_CRYPTO_EVENT_DESCRIPTION = "Enable Crypto Events";

	/**
	 * The property name for the Enable Crypto Events property.
	 */
	public static final String ENABLE_CRYPTO_EVENT_PROPERTY_NAME = "enableCryptoEvents";

	/**
	 * The display name for the Enable Crypto Book Event property.
	 */
	public static final String ENABLE_CRYPTO_BOOK_DISPLAY_NAME = "Enable Crypto Book Event";

	/**
	 * The description for the Enable Crypto Book Event property.
	 */
	public static final String ENABLE_CRYPTO_BOOK_DESCRIPTION = "Enable Crypto Book Event";

	/**
	 * The property name for the Enable Crypto Book property.
	 */
	public static final String ENABLE_CRYPTO_BOOK_PROPERTY_NAME = "enableCryptoBookEvent";

	/**
	 * The display name for the Enable Sentiment property.
	 */
	public static final String ENABLE_SENTIMENT_DISPLAY_NAME = "Enable Sentiment";

	/**
	 * The description for the Enable Sentiment property.
	 */
	public static final String ENABLE_SENTIMENT_DESCRIPTION = "Enable Sentiment";

	/**
	 * The property name for the Enable Sentiment property.
	 */
	public static final String ENABLE_SENTIMENT_PROPERTY_NAME = "enableSentiment";

	/**
	 * The descriptors built below are created against the class returned here, so each
	 * *_PROPERTY_NAME constant must name a property of IEXStreamingMarketData.
	 */
	@Override
	protected Class<?> getBeanInfoClass() {
		return IEXStreamingMarketData.class;
	}

	/**
	 * Extends the base descriptor list with seventeen optional feed flags, one per streaming data
	 * type, placed right after the third base descriptor.
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		// Copied into an ArrayList because the list from Arrays.asList has a fixed size, and add
		// on it would throw UnsupportedOperationException.
		ArrayList<SBPropertyDescriptor> p = new ArrayList<>(Arrays.asList(super.getPropertyDescriptorsChecked()));
		// Every add below inserts at index 3 and pushes earlier inserts down, so the final order
		// is the reverse of the code order: TOPS ends at 3, Last at 4, and Sentiment, added first,
		// at 19. The first three base descriptors stay in front, and any further base descriptors
		// follow all seventeen flags. The base list must hold at least three entries, or add
		// throws IndexOutOfBoundsException. To show a new flag right after an existing one, put
		// its add immediately before that flag's add.
		p.add(3,
				new SBPropertyDescriptor(ENABLE_SENTIMENT_PROPERTY_NAME, getBeanInfoClass())
						.displayName(ENABLE_SENTIMENT_DISPLAY_NAME)
						.description(ENABLE_SENTIMENT_DESCRIPTION).optional());
		p.add(3,
				new SBPropertyDescriptor(ENABLE_CRYPTO_BOOK_PROPERTY_NAME, getBeanInfoClass())
						.displayName(ENABLE_CRYPTO_BOOK_DISPLAY_NAME)
						.description(ENABLE_CRYPTO_BOOK_DESCRIPTION).optional());
		p.add(3,
				new SBPropertyDescriptor(ENABLE_CRYPTO_EVENT_PROPERTY_NAME, getBeanInfoClass())
						.displayName(ENABLE_CRYPTO_EVENT_DISPLAY_NAME)
						.description(ENABLE_CRYPTO_EVENT_DESCRIPTION).optional());
		// This completes the crypto group; in the final list Crypto Quote sits at 16, Crypto
		// Events at 17, Crypto Book at 18 and Sentiment at 19.
		p.add(3,
				new SBPropertyDescriptor(ENABLE_CRYPTO_QUOTE_PROPERTY_NAME, getBeanInfoClass())
						.displayName(ENABLE_CRYPTO_QUOTE_DISPLAY_NAME)
						.description(ENABLE_CRYPTO_QUOTE_DESCRIPTION).optional());
		p.add(3,
				new SBPropertyDescriptor(ENABLE_QUOTE_PROPERTY_NAME, getBeanInfoClass())
						.displayName(ENABLE_QUOTE_DISPLAY_NAME).description(ENABLE_QUOTE_DESCRIPTION).optional());
		// News and Quote end up at 14 and 15, between Trade Brake and the crypto flags.
		p.add(3,
				new SBPropertyDescriptor(ENABLE_NEWS_PROPERTY_NAME, getBeanInfoClass())
						.displayName(ENABLE_NEWS_DISPLAY_NAME).description(ENABLE_NEWS_DESCRIPTION).optional());
		p.add(3,
				new SBPropertyDescriptor(ENABLE_TRADE_BRAKE_PROPERTY_NAME, getBeanInfoClass())
						.displayName(ENABLE_TRADE_BRAKE_DISPLAY_NAME)
						.description(ENABLE_TRADE_BRAKE_DESCRIPTION).optional());
		// System Event lands at 12 and Trade Brake at 13.
		p.add(3,
				new SBPropertyDescriptor(ENABLE_SYSTEM_EVENT_PROPERTY_NAME, getBeanInfoClass())
						.displayName(ENABLE_SYSTEM_EVENT_DISPLAY_NAME)
						.description(ENABLE_SYSTEM_EVENT_DESCRIPTION).optional());
		p.add(3,
				new SBPropertyDescriptor(ENABLE_SSR_STATUS_PROPERTY_NAME, getBeanInfoClass())
						.displayName(ENABLE_SSR_STATUS_DISPLAY_NAME).description(ENABLE_SSR_STATUS_DESCRIPTION)
						.optional());
		// Auction lands at 10, after Security Event and before SSR Status.
		p.add(3,
				new SBPropertyDescriptor(ENABLE_AUCTION_PROPERTY_NAME, getBeanInfoClass())
						.displayName(ENABLE_AUCTION_DISPLAY_NAME).description(ENABLE_AUCTION_DESCRIPTION).optional());
		p.add(3,
				new SBPropertyDescriptor(ENABLE_SECURITY_EVENT_PROPERTY_NAME, getBeanInfoClass())
						.displayName(ENABLE_SECURITY_EVENT_DISPLAY_NAME)
						.description(ENABLE_SECURITY_EVENT_DESCRIPTION).optional());
		// Operation Halt Status lands at 8, right after Trade.
		p.add(3,
				new SBPropertyDescriptor(ENABLE_OP_HALT_STATUS_PROPERTY_NAME, getBeanInfoClass())
						.displayName(ENABLE_OP_HALT_STATUS_DISPLAY_NAME)
						.description(ENABLE_OP_HALT_STATUS_DESCRIPTION).optional());
		p.add(3,
				new SBPropertyDescriptor(ENABLE_TRADE_PROPERTY_NAME, getBeanInfoClass())
						.displayName(ENABLE_TRADE_DISPLAY_NAME).description(ENABLE_TRADE_DESCRIPTION).optional());
		// Book lands at 6, with Trade Status at 5 and Trade at 7 on either side.
		p.add(3,
				new SBPropertyDescriptor(ENABLE_BOOK_PROPERTY_NAME, getBeanInfoClass())
						.displayName(ENABLE_BOOK_DISPLAY_NAME).description(ENABLE_BOOK_DESCRIPTION).optional());
		p.add(3,
				new SBPropertyDescriptor(ENABLE_TRADE_STATUS_PROPERTY_NAME, getBeanInfoClass())
						.displayName(ENABLE_TRADE_STATUS_DISPLAY_NAME).description(ENABLE_TRADE_STATUS_DESCRIPTION)
						.optional());
		// Last lands at 4, directly after TOPS.
		p.add(3,
				new SBPropertyDescriptor(ENABLE_LAST_PROPERTY_NAME, getBeanInfoClass())
						.displayName(ENABLE_LAST_DISPLAY_NAME).description(ENABLE_LAST_DESCRIPTION).optional());
		// Added last, so TOPS is the first flag shown, directly after the third base descriptor.
		p.add(3,
				new SBPropertyDescriptor(ENABLE_TOPS_PROPERTY_NAME, getBeanInfoClass())
						.displayName(ENABLE_TOPS_DISPLAY_NAME).description(ENABLE_TOPS_DESCRIPTION).optional());
		// A zero-length array lets toArray allocate one of the exact size.
		return p.toArray(new SBPropertyDescriptor[0]);
	}

}
