/*
 * Supplies IEXStocks's bean property descriptors by taking those of the shared IEX base and
 * inserting one optional enable property per request handler. Each property name pairs with an
 * enable getter and setter on IEXStocks, for example enableNews with getEnableNews and
 * setEnableNews. The flags chosen there decide the operator's output ports and the commands it
 * accepts.
 */
package com.melnodor.sb.adapter.iex.rest.stocks;

import com.melnodor.sb.adapter.iex.IEXBaseBeanInfo;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;

public class IEXStocksBeanInfo extends IEXBaseBeanInfo {

    @Override
    protected Class<?> getBeanInfoClass() {
        // Binds every descriptor created below to IEXStocks, so the property names must match its
        // enable accessor names exactly.
        return IEXStocks.class;
    }
    
	/**
	 * Each handler has a display name and description shown for its flag, plus a property name
	 * that must equal the IEXStocks accessor suffix with a lowercase first letter.
	 */
	public static final String ENABLE_NEWS_DISPLAY_NAME = "Enable News";
	public static final String ENABLE_NEWS_DESCRIPTION = "If checked the News port to will be enable for querying of news.";
	public static final String ENABLE_NEWS_PROPERTY_NAME = "enableNews";

	public static final String ENABLE_DIVIDENDS_DISPLAY_NAME = "Enable Dividends";
	public static final String ENABLE_DIVIDENDS_DESCRIPTION = "If checked the Dividends port to will be enable for querying of Dividends.";
	public static final String ENABLE_DIVIDENDS_PROPERTY_NAME = "enableDividends";

	public static final String ENABLE_EARNINGS_DISPLAY_NAME = "Enable Earnings";
	public static final String ENABLE_EARNINGS_DESCRIPTION = "If checked the earnings port to will be enable for querying of earnings.";
	public static final String ENABLE_EARNINGS_PROPERTY_NAME = "enableEarnings";

	public static final String ENABLE_LOGO_DISPLAY_NAME = "Enable Logo";
	public static final String ENABLE_LOGO_DESCRIPTION = "If checked the logo port to will be enable for querying of logo image urls.";
	public static final String ENABLE_LOGO_PROPERTY_NAME = "enableLogo";

	public static final String ENABLE_QUOTE_DISPLAY_NAME = "Enable Quote";
	public static final String ENABLE_QUOTE_DESCRIPTION = "If checked the quote port to will be enable for querying of quotes.";
	public static final String ENABLE_QUOTE_PROPERTY_NAME = "enableQuote";

	public static final String ENABLE_CHART_DISPLAY_NAME = "Enable Chart";
	public static final String ENABLE_CHART_DESCRIPTION = "If checked the chart port to will be enable for querying of chart data.";
	public static final String ENABLE_CHART_PROPERTY_NAME = "enableChart";

	public static final String ENABLE_OHLC_DISPLAY_NAME = "Enable OHLC";
	public static final String ENABLE_OHLC_DESCRIPTION = "If checked the OHLC port to will be enable for querying of open, high, low, and close.";
	public static final String ENABLE_OHLC_PROPERTY_NAME = "enableOhlc";

	public static final String ENABLE_LIST_DISPLAY_NAME = "Enable List";
	public static final String ENABLE_LIST_DESCRIPTION = "If checked the list port to will be enable for querying quotes for the top 10 symbols in a specified list.";
	public static final String ENABLE_LIST_PROPERTY_NAME = "enableList";

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		// The base descriptors are copied into a mutable list so that the new ones can be inserted
		// in the middle. Inserting at index 3 requires the base to return at least three
		// descriptors; fewer would make the insert throw an index exception.
		ArrayList<SBPropertyDescriptor> p = new ArrayList<SBPropertyDescriptor>(
				Arrays.asList(super.getPropertyDescriptorsChecked()));

		// Every insert goes to index 3 and pushes earlier inserts to the right, so descriptors are
		// added in reverse of their final order. Adding List, OHLC, Chart, Quote, Logo, Earnings,
		// Dividends and then News leaves indices 3 to 10 as News, Dividends, Earnings, Logo,
		// Quote, Chart, OHLC, List. Any base descriptors after the first three follow them.
		p.add(3, new SBPropertyDescriptor(ENABLE_LIST_PROPERTY_NAME, getBeanInfoClass())
				.displayName(ENABLE_LIST_DISPLAY_NAME).description(ENABLE_LIST_DESCRIPTION).optional());

		p.add(3, new SBPropertyDescriptor(ENABLE_OHLC_PROPERTY_NAME, getBeanInfoClass())
				.displayName(ENABLE_OHLC_DISPLAY_NAME).description(ENABLE_OHLC_DESCRIPTION).optional());

		p.add(3, new SBPropertyDescriptor(ENABLE_CHART_PROPERTY_NAME, getBeanInfoClass())
				.displayName(ENABLE_CHART_DISPLAY_NAME).description(ENABLE_CHART_DESCRIPTION).optional());

		p.add(3, new SBPropertyDescriptor(ENABLE_QUOTE_PROPERTY_NAME, getBeanInfoClass())
				.displayName(ENABLE_QUOTE_DISPLAY_NAME).description(ENABLE_QUOTE_DESCRIPTION).optional());

		p.add(3, new SBPropertyDescriptor(ENABLE_LOGO_PROPERTY_NAME, getBeanInfoClass())
				.displayName(ENABLE_LOGO_DISPLAY_NAME).description(ENABLE_LOGO_DESCRIPTION).optional());

		p.add(3, new SBPropertyDescriptor(ENABLE_EARNINGS_PROPERTY_NAME, getBeanInfoClass())
				.displayName(ENABLE_EARNINGS_DISPLAY_NAME).description(ENABLE_EARNINGS_DESCRIPTION).optional());

		p.add(3, new SBPropertyDescriptor(ENABLE_DIVIDENDS_PROPERTY_NAME, getBeanInfoClass())
				.displayName(ENABLE_DIVIDENDS_DISPLAY_NAME).description(ENABLE_DIVIDENDS_DESCRIPTION).optional());

		p.add(3, new SBPropertyDescriptor(ENABLE_NEWS_PROPERTY_NAME, getBeanInfoClass())
				.displayName(ENABLE_NEWS_DISPLAY_NAME).description(ENABLE_NEWS_DESCRIPTION).optional());

		// The list is converted back to the array form that the overridden method returns.
		return p.toArray(new SBPropertyDescriptor[0]);
	}
}
