package com.melnodor.sb.adapter.hotspotitch.messages;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

import java.io.IOException;
import java.util.Date;

/**
 * Modify-order record: type 'M', then fixed-width currency pair (7), order id (15) and amount
 * (16). That is 39 characters, with no terminator of its own; the enclosing packet adds the '\n'.
 */
public class ModifyOrderMessage extends MessageBase {
	
	/**
	 * @see com.melnodor.sb.adapter.hotspotitch.messages.MessageBase#getType()
	 */
	@Override
	public final byte getType() {
		return (byte) 'M';
	}
	
	public static final String getName() {
		return ModifyOrderMessage.class.getSimpleName();
	}

	private String currencyPair;
	private String orderID;
	private double amount;
	
	/**
	 * @return the currencyPair
	 */
	public String getCurrencyPair() {
		return currencyPair;
	}

	/**
	 * @param currencyPair
	 * @param orderID
	 * @param amount in units
	 * @throws Exception 
	 */
	public ModifyOrderMessage(String currencyPair, String orderID, double amount) throws Exception {
		this.currencyPair = currencyPair;
		this.orderID = orderID;
		this.amount = amount;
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
| MessageTyp |  0 | Modify       | M        | char(1)    | ASCII code  |
|    e       |    | Order?       |          |            | 0x4d        |
+------------+----+--------------+----------+------------+-------------+
| Currency P | 1  | Currency     | USD/JPY  | char(7)    |             |
| air        |    | Pair of New  |          |            |             |
|            |    | order.       |          |            |             |
+------------+----+--------------+----------+------------+-------------+
| OrderID    | 2  | Order this   | 99134    | char(15)   |             |
|            |    | belongs to.  |          |            |             |
+------------+----+--------------+----------+------------+-------------+
| Amount     | 3  | Modified     | 5500000. | number(16) | 2 decimals  |
|            |    | amount of    | 00       | , 0 prefix |             |
|            |    | the order.   |          | if not     |             |
|            |    |              |          | required   |             |
+------------+----+--------------+----------+------------+-------------+
		 */
		
		// Clear buffer & write MessageType
		clear();
		// Field order and widths must match parse, giving offsets 0, 1, 8 and 23. The pair is
		// written unpadded, so it must already be exactly 7 characters or every later field
		// shifts.
		write(getType());
		
		// Currency pair
		write(currencyPair);

		// Order id
		write(orderID, 15, Pad.Right);

		// Amount
		writeAmount(amount, 16, Pad.Right);

		return super.getBytes();
	}

	/**
	 * Parses the input and returns a ModifyOrderMessage
	 * 
	 * Doesn't remove trailing \n
	 * 
	 * @param messageAsString
	 * @return ModifyOrderMessage
	 * @throws Exception
	 */
	public static ModifyOrderMessage parse(String messageAsString) throws Exception {
		
		// Validate minimum length and message type
		validateLength(messageAsString, 39, getName());
		// The 39 checked above is 1 + 7 + 15 + 16. Only a minimum is enforced, so a trailing '\n'
		// may follow.
		validateMessageType(messageAsString, (byte)'M', getName());
		// Starts past the type byte. Each substring relies on Java evaluating arguments left to
		// right, so get() yields the start before add() advances the index.
		Index index = new Index(1);

		// Currency pair
		String currencyPair = messageAsString.substring(index.get(), index.add(7));
		// The pair is a full-width field and is not trimmed; only the padded fields below are.
		validateCurrencyPair(currencyPair);
	
		// Order id
		String orderID = messageAsString.substring(index.get(), index.add(15)).trim();

		// Amount
		String amountString = messageAsString.substring(index.get(), index.add(16)).trim();
		double amount = validateAmount(amountString, getName());
			
		// Return new message
		return new ModifyOrderMessage(currencyPair, orderID, amount);
	}

	public static Schema createSchema () {
		return new Schema(null, new Schema.Field[] { 
				Schema.createField(DataType.STRING, "currencyPair"),
				Schema.createField(DataType.STRING, "orderID"),
				Schema.createField(DataType.DOUBLE, "amount")
		});
	}

	/**
	 * Copies the message fields into the tuple, in schema order
	 */
	public void populateTuple(Tuple tuple) throws Exception {

		// Indexes must follow the field order in createSchema; reordering either one breaks the
		// tuple mapping.
		int index = 0;
		tuple.setString(index++, currencyPair);
		tuple.setString(index++, orderID);
		tuple.setDouble(index++, amount);
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			// Round trip: wraps the message in a packet, serialises it, parses it back and
			// compares, exercising both getBytes and parse.
			ModifyOrderMessage message = new ModifyOrderMessage("EUR/JPY", "1", 5000000d);
			SequencedDataPacket sdp = new SequencedDataPacket(new Date(), message);
			println(sdp.dump());
			SequencedDataPacket parsedSdp = SequencedDataPacket.parse(new String(sdp.getBytes()));
			println(parsedSdp.dump());
			sdp.compare(parsedSdp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
