package com.melnodor.sb.adapter.hotspotitch.messages;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

import java.io.IOException;
import java.util.Date;

/**
 * New-order record: type 'N', buy/sell flag, pair (7), order id (15), price (10) and amount (16).
 * That is 50 characters, with no terminator of its own.
 */
public class NewOrderMessage extends MessageBase {
	
	/**
	 * @see com.melnodor.sb.adapter.hotspotitch.messages.MessageBase#getType()
	 */
	@Override
	public final byte getType() {
		return (byte) 'N';
	}
	
	public static final String getName() {
		return NewOrderMessage.class.getSimpleName();
	}

	private boolean isBuy;
	private String currencyPair;
	private String orderID;
	private String price;
	private double amount;
	
	/**
	 * @return the currencyPair
	 */
	public String getCurrencyPair() {
		return currencyPair;
	}

	/**
	 * @param isBuy
	 * @param currencyPair
	 * @param orderID
	 * @param price
	 * @param amount in units
	 * @throws Exception 
	 */
	public NewOrderMessage(boolean isBuy, String currencyPair, String orderID, String price, double amount) throws Exception {
		this.isBuy = isBuy;
		this.currencyPair = currencyPair;
		this.orderID = orderID;
		this.price = price;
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
| MessageTyp |  0 | New Order    | N        | char (1)   | ASCII code  |
| e          |    |              |          |            | 0x4e        |
+------------+----+--------------+----------+------------+-------------+
| Buy Sell I |  1 | (B)id or (O) | B        | char(1)    |             |
| ndicator   |    | (ffer        |          |            |             |
+------------+----+--------------+----------+------------+-------------+
| Currency P |  2 | Currency     | USD/JPY  | char(7)    |             |
| air        |    | Pair of New  |          |            |             |
|            |    | order.       |          |            |             |
+------------+----+--------------+----------+------------+-------------+
| OrderID    |  3 | Unique order | 99134    | char(15)   |             |
|            |    | identifier.  |          |            |             |
+------------+----+--------------+----------+------------+-------------+
| Price      |  4 | Price of the | 115.951  | char(10)   |             |
|            |    | order.       |          |            |             |
+------------+----+--------------+----------+------------+-------------+
| Amount     |  5 | Amount of    | 5500000. | number(16) | 2 decimals  |
|            |    | the order.   | 00       | , 0 prefix |             |
|            |    |              |          | if not     |             |
|            |    |              |          | required   |             |
+------------+----+--------------+----------+------------+-------------+
		 */
		
		// Clear buffer & write MessageType
		clear();
		// Field order and widths must match parse, giving offsets 0, 1, 2, 9, 24 and 34. The pair
		// is written unpadded, so it must be exactly 7 characters.
		write(getType());
		
		// Buy/sell flag
		write(isBuy ? 'B' : 'S');

		// Currency pair
		write(currencyPair);

		// Order id
		write(orderID, 15, Pad.Right);

		// Price
		write(price, 10, Pad.Right);
		
		// Amount
		writeAmount(amount, 16, Pad.Right);

		return super.getBytes();
	}

	/**
	 * Parses the input and returns a NewOrderMessage
	 * 
	 * Doesn't remove trailing \n
	 * 
	 * @param messageAsString
	 * @return NewOrderMessage
	 * @throws Exception
	 */
	public static NewOrderMessage parse(String messageAsString) throws Exception {
		
		// Validate minimum length and message type
		validateLength(messageAsString, 50, getName());
		// The 50 checked above is 1 + 1 + 7 + 15 + 10 + 16.
		validateMessageType(messageAsString, (byte)'N', getName());
		Index index = new Index(1);

		// Buy/sell flag
		char buySellIndicator = messageAsString.charAt(index.get());
		// The flag is a single char, so the index is advanced separately rather than through a
		// substring.
		index.add(1);
		validateBuySellIndicator(buySellIndicator, getName());
		
		// Currency pair
		String currencyPair = messageAsString.substring(index.get(), index.add(7));
		validateCurrencyPair(currencyPair);

		// Order id
		String orderID = messageAsString.substring(index.get(), index.add(15)).trim();

		// Price
		String price = messageAsString.substring(index.get(), index.add(10)).trim();
		// Price stays a string, as in the schema, so its text survives padding and trimming
		// without floating-point conversion.
		validatePrice(price, getName());
		
		// Amount
		String amountString = messageAsString.substring(index.get(), index.add(16)).trim();
		double amount = validateAmount(amountString, getName());
			
		// Return new message
		return new NewOrderMessage(buySellIndicator == 'B', currencyPair, orderID, price, amount);
	}

	public static Schema createSchema () {
		return new Schema(null, new Schema.Field[] { 
				Schema.createField(DataType.BOOL, "isBuy"),
				Schema.createField(DataType.STRING, "currencyPair"),
				Schema.createField(DataType.STRING, "orderID"),
				Schema.createField(DataType.STRING, "price"),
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
		tuple.setBoolean(index++, isBuy);
		tuple.setString(index++, currencyPair);
		tuple.setString(index++, orderID);
		tuple.setString(index++, price);
		tuple.setDouble(index++, amount);
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			// Round trip through a packet: serialise, parse back and compare.
			NewOrderMessage message = new NewOrderMessage(true, "USD/CHF", "168639", "1.07835", 7000000d);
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
