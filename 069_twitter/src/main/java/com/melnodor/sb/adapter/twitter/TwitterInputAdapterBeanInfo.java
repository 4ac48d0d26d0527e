/*
 * Lists one property descriptor for each configurable bean property of TwitterInputAdapter, each
 * tied by name to a getter and setter on that class. The security descriptors come first from
 * Twitter4jWrapper, followed by the feature enable flags, the startup stream type, the keywords
 * and user ids used at FILTER startup, and the log level. Every descriptor added directly here is
 * marked optional.
 */
package com.melnodor.sb.adapter.twitter;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;
import java.util.LinkedList;
import java.util.List;

public class TwitterInputAdapterBeanInfo extends SBSimpleBeanInfo {

	public TwitterInputAdapterBeanInfo() {
	}

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException {

		// A list keeps the descriptors in insertion order, and the returned array preserves that
		// order.
		List<SBPropertyDescriptor> descriptors = new LinkedList<SBPropertyDescriptor>();

		// The wrapper builds these against TwitterInputAdapter.class, matching the credential
		// accessors that forward to it.
		descriptors.addAll(Twitter4jWrapper.getSecurityPropertyDescriptors(TwitterInputAdapter.class));
		
		descriptors.add(new SBPropertyDescriptor("enableDirectMessages", TwitterInputAdapter.class)
		.displayName("Enable Direct Messages Port")
		.description(
				"Enable the direct messages, this allows you to receive tweets directly to from users.\r\n" +
		"Proper security for your API key must be setup to allow this feature.")
		.optional());
		
		descriptors.add(new SBPropertyDescriptor("enableUsers", TwitterInputAdapter.class)
		.displayName("Enable Users Port")
		.description(
				"Enable users output functionality, this you to search for users with a string query and receive a list of users.")
		.optional());
		
		descriptors.add(new SBPropertyDescriptor("enablePlaces", TwitterInputAdapter.class)
		.displayName("Enable Places Port")
		.description(
				"Enable places output functionality, this you to search for place by geo and ip and receive a list of places.")
		.optional());
		
		descriptors.add(new SBPropertyDescriptor("enableFriendships", TwitterInputAdapter.class)
		.displayName("Enable Friendships Port")
		.description(
				"Enable Friendship output functionality, this allows you to see the relationships between users.")
		.optional());
		
		descriptors.add(new SBPropertyDescriptor("enableTrends", TwitterInputAdapter.class)
		.displayName("Enable Trends Port")
		.description(
				"Enable Trends output functionality, this allows you to see the trends for twitter.")
		.optional());
		
		descriptors.add(new SBPropertyDescriptor("enableRateLimitsStatus", TwitterInputAdapter.class)
		.displayName("Enable Rate Limits Status Port")
		.description(
				"Enable rate limits status port, view things like total limit, remaining, set time in seconds.")
		.optional());
		
		descriptors.add(new SBPropertyDescriptor("enableStatusPort", TwitterInputAdapter.class)
		.displayName("Enable Status Port")
		.description(
				"Enable the status output port.")
		.optional());

		// The enum descriptor limits the value to a StartupTypeEnum constant.
		descriptors.add(new JavaEnumPropertyDescriptor("startupType",
				TwitterInputAdapter.class, TwitterInputAdapter.StartupTypeEnum.class)
				.displayName("Startup Twitter Stream")
				.description("The type of twitter feed to connect to on startup.")
				.optional());

		// The adapter checks keywords and user ids only when startupType is FILTER.
		descriptors.add(new SBPropertyDescriptor("keywords", TwitterInputAdapter.class)
				.displayName("Keywords")
				.description("The keywords to use when the startup type is setup to filter.")
				.optional());

		descriptors.add(new SBPropertyDescriptor("userIds", TwitterInputAdapter.class)
				.displayName("User Ids")
				.description("The user ids to use when the startup type is setup to filter.")
				.optional());
		
		descriptors.add(new JavaEnumPropertyDescriptor("logLevel", TwitterInputAdapter.class,
				Operator.LogLevel.class )
				.displayName("Log Level")
				.description(
						"The log level used by the adapter. "
								+ "Operates independently of the top-level StreamBase log level value.")
								.optional());

		// Passing a zero-length array makes toArray allocate a result of the correct size.
		return descriptors.toArray(new SBPropertyDescriptor[0]);
	}
}
