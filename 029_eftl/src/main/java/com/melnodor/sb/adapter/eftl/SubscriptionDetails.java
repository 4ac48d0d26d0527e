package com.melnodor.sb.adapter.eftl;

/**
 * One subscription: its matcher and its durable (name, subscribe-call type, key), kept to make it again after a
 * reconnect.
 */
public class SubscriptionDetails {
	private final String matcher;
	private final String durableName;
	private final String durableType;
	private final String durableKey;

	public SubscriptionDetails(String matcher, String durableName, String durableType, String durableKey) {
		this.matcher = matcher;
		this.durableName = durableName;
		this.durableType = durableType;
		this.durableKey = durableKey;
	}

	public String getMatcher() {
		return matcher;
	}

	public String getDurableName() {
		return durableName;
	}

	public String getDurableType() {
		return durableType;
	}

	public String getDurableKey() {
		return durableKey;
	}
}
