package com.melnodor.sb.adapter.deutsche.util;

import ratesapi.fx.Quotes;

/**
 * Holder class for groups of quotes in a Quotes object, with the subscription that generated these quotes and the arrival timestamp
 *
 */
public class QuotesHolder {
	
	/**
	 * Fields are fixed at construction; only the drop count can change afterwards.
	 */
	public final Quotes quotes;
	public final Subscription sub;
	public final long arrivalTime;
	/**
	 * Stays 0 until set.
	 */
	private int dropCount = 0;
	
	public QuotesHolder(Quotes q, Subscription sub, long arrivalTime) {
		this.quotes = q;
		this.sub = sub;
		this.arrivalTime = arrivalTime;
	}
	
	public void setDropCount(int dc) {
		dropCount = dc;
	}
	
	public int getDropCount() {
		return dropCount;
	}
}
