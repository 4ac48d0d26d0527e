package com.melnodor.sb.adapter.hotspotitch.messages;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

import java.io.IOException;
import java.util.Date;

/**
 * Ticker record: type 'T', aggressor flag, pair (7), price (10), date (8) and time (6). That is 33
 * characters, with no terminator of its own.
 */
public class TickerMessage extends MessageBase {

	/**
	 * @see com.melnodor.sb.adapter.hotspotitch.messages.MessageBase#getType()
	 */
	@Override
	public final byte getType() {
		return (byte) 'T';
	}

	public static final String getName() {
		return TickerMessage.class.getSimpleName();
	}

	private boolean aggressorIsBuy;
	private String currencyPair;
	private String price;
	private String transactionDate;
	private String transactionTime;

	/**
	 * @param isBuy
	 * @param currencyPair
	 * @param price
	 * @param transactionDate
	 * @param transactionTime
	 * @throws Exception 
	 */
	public TickerMessage(boolean isBuy, String currencyPair, String price, Date transactionDate,
			Date transactionTime) throws Exception {
		// The isBuy argument is stored as aggressorIsBuy; the names differ but hold the same flag.
		this.aggressorIsBuy = isBuy;
		this.currencyPair = currencyPair;
		this.price = price;
		// Date and time are kept as formatted text, so populateTuple emits strings and anything
		// finer than the formatters' precision is lost.
		this.transactionDate = dateFormatter.format(transactionDate);
		this.transactionTime = timeWithoutMSFormatter.format(transactionTime);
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
|    e       |    |              |          |            | 0x54        |
+------------+----+--------------+----------+------------+-------------+
| Buy Sell I |  1 | (B)id or (O) | B        | char(1)    |             |
| nd         |    | (ffer        |          |            |             |
| icator     |    |              |          |            |             |
+------------+----+--------------+----------+------------+-------------+
| Currency P |  2 | Currency     | USD/JPY  | char(7)    |             |
| air        |    | Pair         |          |            |             |
|            |    | Identifier.  |          |            |             |
+------------+----+--------------+----------+------------+-------------+
| Price      |  3 | Price of the | 118.256  | char(10)   |             |
|            |    | order        |          |            |             |
|            |    | requested.   |          |            |             |
+------------+----+--------------+----------+------------+-------------+
| Transactio |  4 | Transaction  | 20090701 | char(8)    | YYYYMMDD    |
| n Date     |    | date.        |          |            |             |
+------------+----+--------------+----------+------------+-------------+
| Transactio |  5 | Transaction  | 143052   | char(6)    | HHMMSS      |
| n Time     |    | time.        |          |            |             |
+------------+----+--------------+----------+------------+-------------+
		 */

		// Clear buffer, write MessageType and BuySellIndicator
		clear();
		write(getType());
		// Writes 'B' for buy and 'S' otherwise; parse maps only 'B' back to true. Field offsets
		// are 0, 1, 2, 9, 19 and 27, matching parse.
		write(aggressorIsBuy ? 'B' : 'S');

		// Currency pair
		write(currencyPair);

		// Price
		write(price, 10, Pad.Right);

		// Date and Time
		write(transactionDate);
		// Date and time are written unpadded, so the formatters must yield exactly 8 and 6
		// characters to keep the layout.
		write(transactionTime);

		// Return bytes
		return super.getBytes();
	}

	/**
	 * Parses the input and returns a TickerMessage
	 * 
	 * Doesn't remove trailing \n
	 * 
	 * @param messageAsString
	 * @return TickerMessage
	 * @throws Exception
	 */
	public static TickerMessage parse(String messageAsString) throws Exception {

		// Validate minimum length and message type
		validateLength(messageAsString, 33, getName());
		// The 33 checked above is 1 + 1 + 7 + 10 + 8 + 6.
		validateMessageType(messageAsString, (byte)'T', getName());	
		Index index = new Index(1);

		// Buy/sell flag
		char buySellIndicator = messageAsString.charAt(index.get());
		index.add(1);
		validateBuySellIndicator(buySellIndicator, getName());
		
		// Currency pair
		String currencyPair = messageAsString.substring(index.get(), index.add(7));
		validateCurrencyPair(currencyPair);
		
		// Price
		String price = messageAsString.substring(index.get(), index.add(10)).trim();
		validatePrice(price, getName());

		// Date and Time
		Date transactionDate = dateFormatter.parse(messageAsString.substring(index.get(), index.add(8)));
		// Date and time are read untrimmed at fixed width and handed to the same formatters the
		// constructor used to produce them.
		Date transactionTime = timeWithoutMSFormatter.parse(messageAsString.substring(index.get(), index.add(6)));

		// Return new message
		return new TickerMessage(buySellIndicator == 'B', currencyPair, price, transactionDate, transactionTime);
	}

	public static Schema createSchema () {
		return new Schema(null, new Schema.Field[] { 
				Schema.createField(DataType.BOOL, "aggressorIsBuy"),
				Schema.createField(DataType.STRING, "currencyPair"),
				Schema.createField(DataType.STRING, "price"),
				Schema.createField(DataType.STRING, "transactionDate"),
				Schema.createField(DataType.STRING, "transactionTime")
		});
	}

	/**
	 * Copies the message fields into the tuple, in schema order
	 */
	public void populateTuple(Tuple tuple) throws Exception {

		// Indexes must follow the field order in createSchema; reordering either one breaks the
		// tuple mapping.
		int index = 0;
		tuple.setBoolean(index++, aggressorIsBuy);
		tuple.setString(index++, currencyPair);
		tuple.setString(index++, price);
		tuple.setString(index++, transactionDate);
		tuple.setString(index++, transactionTime);
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			Date date = new Date();
			// The same Date feeds both date and time; each formatter keeps only its own part.
			TickerMessage message = new TickerMessage(true, "EUR/JPY", "122.073", date, date);
			SequencedDataPacket sdp = new SequencedDataPacket(new Date(), message);
			println(sdp.dump());
			MessageBase parsedSdp = MessageBase.parse(new String(sdp.getBytes()));
			println(parsedSdp.dump());
			sdp.compare(parsedSdp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
