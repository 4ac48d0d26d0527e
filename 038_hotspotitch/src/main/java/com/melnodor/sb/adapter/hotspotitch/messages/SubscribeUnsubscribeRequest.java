package com.melnodor.sb.adapter.hotspotitch.messages;

import java.io.IOException;

/**
 * Shared body of ticker subscribe and unsubscribe requests: a type byte chosen by the subclass, a
 * 7-character pair or "ALL", then '\n'.
 */
public abstract class SubscribeUnsubscribeRequest extends MessageBase {
	
	/**
	 * @see com.melnodor.sb.adapter.hotspotitch.messages.MessageBase#getType()
	 */
	@Override
	public abstract byte getType();

	private String currencyPair;
	private boolean all;

	/**
	 * @param currencyPair
	 * @throws Exception
	 */
	public SubscribeUnsubscribeRequest(String currencyPair) throws Exception {
		// Null or "ALL" in any case means every pair and is stored as null. Otherwise the value
		// returned by validateCurrencyPair is kept.
		this.currencyPair = currencyPair == null || currencyPair.equalsIgnoreCase("ALL") ?
				null :
					validateCurrencyPair(currencyPair);
		// Derived rather than passed in, so it is true exactly when currencyPair is null.
		this.all = this.currencyPair == null;
	}
	
	/* (non-Javadoc)
	 * @see com.melnodor.sb.adapter.hotspotitch.messages.MessageBase#getBytes()
	 */
	@Override
	public byte[] getBytes() throws IOException {
		
		/*
		-------------+----+----------------------------------------------------+
		|    Field   | No |                     Description                    |
		+------------+----+--------------+----------+------------+-------------+
		| MessageTyp |  0 | Ticker       | T        | char(1)    | ASCII code  |
		|    e       |    | Subscribe    |          |            | 0x54        |
		|            |    | Request.     |          |            |             |
		+------------+----+--------------+----------+------------+-------------+
		| Currency P |  1 | Currency     | USD/JPY  | char(7)    | or ALL for  |
		| air        |    | Pair to      | or ALL   |            | all         |
		|            |    | subscribe.   |          |            | available   |
		|            |    |              |          |            | currency    |
		|            |    |              |          |            | pairs will  |
		|            |    |              |          |            | be          |
		|            |    |              |          |            | returned.   |
		+------------+----+--------------+----------+------------+-------------+
		
		 -------------+----+----------------------------------------------------+
		|    Field   | No |                     Description                    |
		+------------+----+--------------+----------+------------+-------------+
		| MessageTyp |  0 | Ticker       | U        | char(1)    | ASCII code  |
		|    e       |    | Unsubscribe. |          |            | 0x55        |
		|            |    |              |          |            |             |
		+------------+----+--------------+----------+------------+-------------+
		| Currency P |  1 | Currency     | USD/JPY  | char(7)    | or ALL for  |
		| air        |    | Pair to      | or ALL   |            | all         |
		|            |    | subscribe.   |          |            | available   |
		|            |    |              |          |            | currency    |
		|            |    |              |          |            | pairs will  |
		|            |    |              |          |            | be          |
		|            |    |              |          |            | returned.   |
		+------------+----+--------------+----------+------------+-------------+

		 */
		
		// Clear buffer & write MessageType
		clear();
		write(getType());
		
		// Currency pair
		if (all) {
			// "ALL" is padded to 7 so the field keeps the width of a pair such as "USD/JPY".
			write("ALL", 7, Pad.Right);
		} else {
			// Unpadded, so the pair must be exactly 7 characters.
			write(currencyPair);
		}

		// Unlike the order records, the request ends with its own '\n'.
		write(TLF);
		return super.getBytes();
	}

}
