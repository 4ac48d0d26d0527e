package com.melnodor.sb.adapter.diameter.avp;

import java.util.Date;

/**
 * The Diameter Time format (RFC 6733 4.3.1): the first 32 bits of an NTP timestamp, the seconds
 * since 1900-01-01 00:00 UTC, with an optional NTP fraction of a second (units of 2^-32 s). As in
 * RFC 2030, a seconds value whose top bit is clear counts from 2036-02-07 06:28:16 UTC, where the
 * 32-bit field wraps.
 */
public class DiameterTimeStamp {
	/** Seconds from 1900-01-01 to 1970-01-01. */
	private static final long SECONDS_1900_TO_1970 = 2208988800L;
	private static final long WRAP = 1L << 32;

	/** Seconds since 1900, not wrapped (beyond 32 bits after the 2036 wrap). */
	private final long seconds;
	private final long fraction;

	/**
	 * A time as read from the wire: seconds and fraction are unsigned 32-bit values held in ints.
	 */
	public DiameterTimeStamp(int seconds, int fraction) {
		long unsigned = seconds & 0xFFFFFFFFL;
		this.seconds = (unsigned & 0x80000000L) == 0 ? unsigned + WRAP : unsigned;
		this.fraction = fraction & 0xFFFFFFFFL;
	}

	/**
	 * A time given in milliseconds since 1970-01-01 UTC.
	 */
	public DiameterTimeStamp(long msecs) {
		this.seconds = Math.floorDiv(msecs, 1000L) + SECONDS_1900_TO_1970;
		this.fraction = (Math.floorMod(msecs, 1000L) << 32) / 1000L;
	}

	/**
	 * The 32-bit seconds field as written on the wire (wrapped after 2036), as an unsigned value.
	 */
	public long getSeconds() {
		return seconds & 0xFFFFFFFFL;
	}

	public long getFraction() {
		return fraction;
	}

	public Date getDate() {
		return new Date((seconds - SECONDS_1900_TO_1970) * 1000L + ((fraction * 1000L) >>> 32));
	}
}
