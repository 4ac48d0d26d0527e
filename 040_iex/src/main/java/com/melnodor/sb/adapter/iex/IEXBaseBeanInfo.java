/*
 * Supplies the editable properties shared by every IEX operator, in this order: the two tokens,
 * the trading API version and the log level, each marked optional. Both tokens are masked when
 * displayed. Subclasses name the operator class through getBeanInfoClass and extend the list.
 * IEXAlternativeDataBeanInfo relies on the log level entry sitting at index 3 so it can insert its
 * own entries before it.
 */
package com.melnodor.sb.adapter.iex;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.LinkedList;
import java.util.List;

public abstract class IEXBaseBeanInfo extends SBSimpleBeanInfo {
	
	public static final String TRADING_VERSION_API_DISPLAY_NAME = "Trading Version API";
	public static final String TRADING_VERSION_API_DESCRIPTION = TRADING_VERSION_API_DISPLAY_NAME;
	public static final String TRADING_VERSION_API_PROPERTY_NAME = "tradingApiVersion";
	public static final String PUBLISH_TOKEN_DISPLAY_NAME = "Publishable Token";
	public static final String PUBLISH_TOKEN_DESCRIPTION = PUBLISH_TOKEN_DISPLAY_NAME;
	public static final String PUBLISH_TOKEN_PROPERTY_NAME = "publishableToken";
	public static final String SECRET_TOKEN_DISPLAY_NAME = "Secret Token";
	public static final String SECRET_TOKEN_DESCRIPTION = SECRET_TOKEN_DISPLAY_NAME;
	public static final String SECRET_TOKEN_PROPERTY_NAME = "secretToken";
	public static final String LOG_LEVEL_DISPLAY_NAME = "Log Level";
	public static final String LOG_LEVEL_DESCRIPTION = "Log level used by the operator. Operates independently of the top-level StreamBase log level value";
	public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
	
	/**
	 * Returns the operator class whose bean properties the descriptors describe. Each property
	 * name here matches an accessor pair on IEXBase, such as publishableToken with
	 * getPublishableToken and setPublishableToken.
	 */
	protected abstract Class<?> getBeanInfoClass();

	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		List<SBPropertyDescriptor> p = new LinkedList<SBPropertyDescriptor>();

		p.add(new SBPropertyDescriptor(PUBLISH_TOKEN_PROPERTY_NAME, getBeanInfoClass())
				.displayName(PUBLISH_TOKEN_DISPLAY_NAME).description(PUBLISH_TOKEN_DESCRIPTION)
				.setUIHints(UIHints.create().setMaskStringDisplay(true)).optional());
		p.add(new SBPropertyDescriptor(SECRET_TOKEN_PROPERTY_NAME, getBeanInfoClass())
				.displayName(SECRET_TOKEN_DISPLAY_NAME).description(SECRET_TOKEN_DESCRIPTION)
				.setUIHints(UIHints.create().setMaskStringDisplay(true)).optional());
		// Offers the TradingApiVersion constants for selection; when the property is left unset,
		// the value is the field initializer in IEXBase, V1.
		p.add(new JavaEnumPropertyDescriptor(TRADING_VERSION_API_PROPERTY_NAME, getBeanInfoClass(),
				IEXBase.TradingApiVersion.class).displayName(TRADING_VERSION_API_DISPLAY_NAME)
						.description(TRADING_VERSION_API_DESCRIPTION).optional());
		p.add(new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, getBeanInfoClass(), Operator.LogLevel.class)
				.displayName(LOG_LEVEL_DISPLAY_NAME).description(LOG_LEVEL_DESCRIPTION).optional());

		return p.toArray(new SBPropertyDescriptor[0]);
	}
}
