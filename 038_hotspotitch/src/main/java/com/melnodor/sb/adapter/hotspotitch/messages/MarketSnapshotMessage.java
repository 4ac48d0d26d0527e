/*
 * Models a book snapshot as currency pairs, each holding bid and offer price levels, each holding
 * orders, and converts it three ways. It writes fixed-width ASCII bytes through the inherited
 * buffer writers. It reads such a string back with nested parse methods that share one Index
 * cursor. It also builds nested Tuples. The write order in getBytes, the read order in the parse
 * methods and the sum in calculateLength all follow one layout, so a change to any field must be
 * made in all three. createSchema must run before populateTuple, because the tuple builders read
 * the static schemas it assigns.
 */
package com.melnodor.sb.adapter.hotspotitch.messages;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class MarketSnapshotMessage extends MessageBase {

	// Field lengths
	
	private static final int LENGTH_OF_MESSAGE_LEN = 6;
	private static final int CURRENCY_PAIR_COUNT_LEN = 4;
	
	private static final int NUMBER_OF_CURRENCY_PAIRS_LEN = 4;
	
	private static final int NUMBER_OF_PRICES_LEN = 4;
	
	private static final int PRICE_LEN = 10;
	
	private static final int NUMBER_OF_ORDERS_LEN = 4;
	
	private static final int AMOUNT_LEN = 16;
	/**
	 * Each order takes AMOUNT_LEN + ORDER_ID_LEN = 31 characters, which is the per-order term in
	 * calculateLength.
	 */
	private static final int ORDER_ID_LEN = 15;

	@Override
	public String toString() {
		// getBytes clears and rewrites the shared buffer, so printing also refreshes the
		// serialized form. A serialization failure is printed, and the text built so far is still
		// returned.
		StringBuilder sb = new StringBuilder();
		try {
			sb.append("Market SnapshotMessage\n");
			sb.append(String.format("Payload Length: %d bytes\n", getBytes().length));
			sb.append(String.format("Number of Currency Pairs: %d\n", orderBook.size()));
			for (CurrencyPairInfo currencyPairInfo : orderBook) {
				sb.append(String.format("    Currency Pair: %s\n", currencyPairInfo.currencyPair));
				sb.append(String.format("        Bid Price Levels: %d\n", currencyPairInfo.bidInfo.size()));
				for (PriceLevelInfo bidInfo : currencyPairInfo.bidInfo) {
					sb.append(String.format("            Price Level: %s\n", bidInfo.price));
					sb.append(String.format("                Orders at Price Level: %d\n", bidInfo.orders.size()));
					for (OrderInfo orderInfo : bidInfo.orders) {
						// Amounts are shown truncated to whole units, which is how writeAmount
						// serializes them.
						sb.append(String.format("                    Amount: %d OrderID: %s\n", (long) orderInfo.amount, orderInfo.orderID));
					}
				}
				sb.append(String.format("        Offer Price Levels: %d\n", currencyPairInfo.offerInfo.size()));
				for (PriceLevelInfo offerInfo : currencyPairInfo.offerInfo) {
					sb.append(String.format("            Price Level: %s\n", offerInfo.price));
					sb.append(String.format("                Orders at Price Level: %d\n", offerInfo.orders.size()));
					for (OrderInfo orderInfo : offerInfo.orders) {
						sb.append(String.format("                    Amount: %d OrderID: %s\n", (long) orderInfo.amount, orderInfo.orderID));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * One pair's book: bid levels, then offer levels, each kept in list order.
	 */
	public static class CurrencyPairInfo {
		private String currencyPair;
		private List<PriceLevelInfo> bidInfo;
		private List<PriceLevelInfo> offerInfo;
		
		public CurrencyPairInfo() {
			bidInfo = new ArrayList<>();
			offerInfo = new ArrayList<>();
		}
		
		/**
		 * Keeps the caller's lists, not copies. The pair must be exactly 7 characters, because
		 * getBytes writes it unpadded and calculateLength counts 7.
		 */
		public CurrencyPairInfo(String currencyPair, List<PriceLevelInfo> bidInfo, List<PriceLevelInfo> offerInfo) {
			this.currencyPair = currencyPair;
			this.bidInfo = bidInfo;
			this.offerInfo = offerInfo;
		}
		
		/**
		 * Reads from the cursor: 7 pair characters, a 4-character bid level count and that many
		 * levels, then a 4-character offer count and its levels. Each substring(index.get(),
		 * index.add(n)) takes n characters and moves the cursor past them; this relies on Java
		 * evaluating get before add. A malformed count throws NumberFormatException, and a string
		 * that is too short throws StringIndexOutOfBoundsException.
		 */
		public static CurrencyPairInfo parse(String s, Index index) {
			CurrencyPairInfo ret = new CurrencyPairInfo();
			ret.currencyPair = s.substring(index.get(), index.add(7));
			
			int bidPricesCount = Integer.parseInt(s.substring(index.get(), index.add(NUMBER_OF_PRICES_LEN)).trim());
			for (int i = 0; i < bidPricesCount; i++) {
				ret.bidInfo.add(PriceLevelInfo.parse(s, index));
			}
			
			int offerPricesCount = Integer.parseInt(s.substring(index.get(), index.add(NUMBER_OF_PRICES_LEN)).trim());
			for (int i = 0; i < offerPricesCount; i++) {
				if (ret.currencyPair.equals("GBP/USD") && i == offerPricesCount - 1) {
					println();
				}
				ret.offerInfo.add(PriceLevelInfo.parse(s, index));
			}

			return ret;
		}
	}

	public static class PriceLevelInfo {
		private String price;
		private List<OrderInfo> orders;
		
		public PriceLevelInfo() {
			orders = new ArrayList<>();
		}
		
		public PriceLevelInfo(String price, List<OrderInfo> orders) {
			this.price = price;
			this.orders = orders;
		}
		
		/**
		 * Reads a 10-character price with its right padding trimmed, then a 4-character order
		 * count and that many orders. The cursor is left just after the last order.
		 */
		public static PriceLevelInfo parse(String s, Index index) {
			PriceLevelInfo ret = new PriceLevelInfo();
			ret.price = s.substring(index.get(), index.add(PRICE_LEN)).trim();
			int orderCount = Integer.parseInt(s.substring(index.get(), index.add(NUMBER_OF_ORDERS_LEN)).trim());
			for (int i = 0; i < orderCount; i++) {
				ret.orders.add(OrderInfo.parse(s, index));
			}
			
			return ret;
		}
	}

	public static class OrderInfo {
		private double amount;
		private String orderID;

		public OrderInfo() {
		}

		public OrderInfo(double amount, String orderID) {
			this.amount = amount;
			this.orderID = orderID;
		}

		/**
		 * The amount is parsed as a double from its 16 characters, so a field holding 6500000
		 * followed by nine spaces reads back as 6500000.0.
		 */
		public static OrderInfo parse(String s, Index index) {
			OrderInfo ret = new OrderInfo();
			ret.amount = Double.parseDouble(s.substring(index.get(), index.add(AMOUNT_LEN)).trim());
			ret.orderID = s.substring(index.get(), index.add(ORDER_ID_LEN)).trim();
			return ret;
		}
	}

	/**
	 * Root of the message's data; the serializer, printer, counters and tuple builders all walk
	 * this list.
	 */
	private List<CurrencyPairInfo> orderBook;

	@Override
	public final byte getType() {
		// The same type byte that getBytes writes first and parse checks.
		return 'S';
	}

    public static final String getName() {
    	return MarketSnapshotMessage.class.getSimpleName();
    }
    
	public int getCurrencyPairCount() {
		return orderBook.size();
	}

	/**
	 * Duplicate pair names in the book collapse to one entry, so this set can be smaller than
	 * getCurrencyPairCount.
	 */
	public Set<String> getCurrencyPairs() {
		Set<String> ret = new HashSet<>();
		for (CurrencyPairInfo currencyPairInfo : orderBook) {
			ret.add(currencyPairInfo.currencyPair);
		}
		return ret;
	}
    
    public MarketSnapshotMessage(List<CurrencyPairInfo> marketBook) throws Exception {
		orderBook = marketBook;
    }

    @Override
	public byte[] getBytes() throws IOException {
		// Clearing first stops repeated calls from appending a second copy to the buffer.
		clear();

		write((byte) 'S');

		// The value excludes the type byte and this 6-character field itself, so the total output
		// is 7 bytes longer.
		write(calculateLength(), LENGTH_OF_MESSAGE_LEN);

		write(orderBook.size(), CURRENCY_PAIR_COUNT_LEN);

		for (CurrencyPairInfo currencyPairInfo: orderBook) {
			// Written without padding, so a pair that is not exactly 7 characters long shifts
			// every later field.
			write(currencyPairInfo.currencyPair);

			write(currencyPairInfo.bidInfo.size(), NUMBER_OF_PRICES_LEN);
			for (PriceLevelInfo bidPriceLevelInfo: currencyPairInfo.bidInfo) {
				write(bidPriceLevelInfo.price, PRICE_LEN, Pad.Right);

				write(bidPriceLevelInfo.orders.size(), NUMBER_OF_ORDERS_LEN);
				for (OrderInfo order : bidPriceLevelInfo.orders) {
					// The amount is truncated to a long and right-padded to 16 characters. A value
					// wider than its field is written whole, with no padding.
					writeAmount(order.amount, AMOUNT_LEN, Pad.Right);
					write(order.orderID, ORDER_ID_LEN, Pad.Right);
				}
			}
			
			write(currencyPairInfo.offerInfo.size(), NUMBER_OF_PRICES_LEN);
			for (PriceLevelInfo offerPriceLevelInfo: currencyPairInfo.offerInfo) {
				write(offerPriceLevelInfo.price, PRICE_LEN, Pad.Right);

				write(offerPriceLevelInfo.orders.size(), NUMBER_OF_ORDERS_LEN);
				for (OrderInfo order : offerPriceLevelInfo.orders) {
					writeAmount(order.amount, AMOUNT_LEN, Pad.Right);
					write(order.orderID, ORDER_ID_LEN, Pad.Right);
				}
			}
		}

		return super.getBytes();
	}
	
	/**
	 * Adds 4 for the pair count. For each pair it adds 7 + 4, then 10 + 4 + 31 per order for each
	 * level, plus 4 for the offer count. Worked example, one pair with one bid level of one order
	 * and no offers: 4 + (7 + 4) + (10 + 4 + 1 * 31) + 4 = 64, giving 71 bytes in all.
	 */
	int calculateLength() {
		int len = CURRENCY_PAIR_COUNT_LEN;
		
		for (CurrencyPairInfo currencyPairInfo: orderBook) {
			len += 7 +							// currency pair
				   NUMBER_OF_PRICES_LEN; // no. of bid price levels
			
			for (PriceLevelInfo bidPriceLevelInfo: currencyPairInfo.bidInfo) {
				len += PRICE_LEN +
					   NUMBER_OF_ORDERS_LEN +
					   bidPriceLevelInfo.orders.size() * (AMOUNT_LEN + ORDER_ID_LEN);
			}

			len += NUMBER_OF_PRICES_LEN; // no. of offer price levels
			
			for (PriceLevelInfo offerPriceLevelInfo: currencyPairInfo.offerInfo) {
				len += PRICE_LEN +
					   NUMBER_OF_ORDERS_LEN +
					   offerPriceLevelInfo.orders.size() * (AMOUNT_LEN + ORDER_ID_LEN);
			}
		}
		return len;
	}
    
    public static MarketSnapshotMessage parse(String s) throws Exception {
    	validateMessageType(s, (byte) 'S', getName());
    	
    	// Starts at 1, past the type byte checked just above.
    	Index index = new Index(1);

    	// Skip the message length field
    	index.add(LENGTH_OF_MESSAGE_LEN);
    	
    	int currencyPairCount = Integer.parseInt(s.substring(index.get(), index.add(CURRENCY_PAIR_COUNT_LEN)).trim());

		List<CurrencyPairInfo> marketBook = new ArrayList<>();
		
		for (int i = 0; i < currencyPairCount; i++) {
			marketBook.add(CurrencyPairInfo.parse(s, index));
		}
		
		return new MarketSnapshotMessage(marketBook);
    }
	
	/**
	 * Builds the schemas from the inside out, since each list field needs the tuple schema of the
	 * level below it. The results go into static fields that populateTuple and its helpers read.
	 * Each call replaces those fields with new Schema objects.
	 */
	public static Schema createSchema() {
		marketSnapshotOrderSchema = new Schema(null,
				new Schema.Field("amount", CompleteDataType.forDouble()),
				new Schema.Field("orderID", CompleteDataType.forString()));

		marketSnapshotPriceLevelSchema = new Schema(null,
				new Schema.Field("price", CompleteDataType.forString()),
				new Schema.Field("orders", CompleteDataType.forList(CompleteDataType.forTuple(marketSnapshotOrderSchema))));

		marketSnapshotCurrencyPairSchema = new Schema(null,
				new Schema.Field("currencyPair", CompleteDataType.forString()),
				new Schema.Field("bidPriceLevels", CompleteDataType.forList(CompleteDataType.forTuple(marketSnapshotPriceLevelSchema))),
				new Schema.Field("offerPriceLevels", CompleteDataType.forList(CompleteDataType.forTuple(marketSnapshotPriceLevelSchema))));

		marketSnapshotSchema = new Schema(null,
				new Schema.Field("currencyPairs", CompleteDataType.forList(CompleteDataType.forTuple(marketSnapshotCurrencyPairSchema))));
		
		return marketSnapshotSchema;
	}
	
	private static Schema marketSnapshotOrderSchema ;
	private static Schema marketSnapshotPriceLevelSchema ;
	private static Schema marketSnapshotCurrencyPairSchema ;
	private static Schema marketSnapshotSchema ;

	/**
	 * Requires createSchema to have run, since the static schema fields are null until then. Field
	 * 0 of t receives the pair list. t is cleared first, then one tuple is built per pair.
	 */
	public void populateTuple(Tuple t) throws Exception {
		t.clear();
		
		List<Tuple> currencyPairTuples = new LinkedList<>();

		for (CurrencyPairInfo currencyPairInfo : orderBook) {
			Tuple currencyPairTuple = marketSnapshotCurrencyPairSchema.createTuple();
			populateCurrencyPairTuple(currencyPairTuple, currencyPairInfo);
			currencyPairTuples.add(currencyPairTuple);
		}
		
		t.setList(0, currencyPairTuples);
	}

	/**
	 * Positions 0, 1 and 2 follow the currency pair schema's field order: name, bid levels, offer
	 * levels.
	 */
	public void populateCurrencyPairTuple(Tuple t, CurrencyPairInfo currencyPairInfo) throws Exception {
		int i = 0;
		t.setString(i++, currencyPairInfo.currencyPair);
		
		List<Tuple> bidPriceLevelTuples = new LinkedList<>();
		for (PriceLevelInfo bidPriceLevelInfo: currencyPairInfo.bidInfo) {
			Tuple bidPriceLevelTuple = marketSnapshotPriceLevelSchema.createTuple();
			populatePriceLevelTuple(bidPriceLevelTuple, bidPriceLevelInfo);
			bidPriceLevelTuples.add(bidPriceLevelTuple);
		}
		
		t.setList(i++, bidPriceLevelTuples);

		List<Tuple> offerPriceLevelTuples = new LinkedList<>();
		for (PriceLevelInfo offerPriceLevelInfo: currencyPairInfo.offerInfo) {
			Tuple offerPriceLevelTuple = marketSnapshotPriceLevelSchema.createTuple();
			populatePriceLevelTuple(offerPriceLevelTuple, offerPriceLevelInfo);
			offerPriceLevelTuples.add(offerPriceLevelTuple);
		}
		
		t.setList(i++, offerPriceLevelTuples);
	}

	/**
	 * Position 0 holds the price string and position 1 the order list, matching the price level
	 * schema.
	 */
	public void populatePriceLevelTuple(Tuple t, PriceLevelInfo priceLevelInfo) throws Exception {
		int i = 0;
		t.setString(i++, priceLevelInfo.price);
		
		List<Tuple> orderTuples = new LinkedList<>();
		for (OrderInfo orderInfo: priceLevelInfo.orders) {
			Tuple orderTuple = marketSnapshotOrderSchema.createTuple();
			populateOrderTuple(orderTuple, orderInfo);
			orderTuples.add(orderTuple);
		}
		
		t.setList(i++, orderTuples);
	}

	public void populateOrderTuple(Tuple t, OrderInfo orderInfo) throws Exception {
		int i = 0;
		// Unlike getBytes, the tuple keeps the full double amount without truncation.
		t.setDouble(i++, orderInfo.amount);
		t.setString(i++, orderInfo.orderID);
	}
	
	// Test
	
	public static void main(String[] args) {
		try {
			// Round trip test. It wraps a three-pair snapshot in a sequenced packet and prints its
			// hex dump. It then reparses the bytes through the generic dispatcher and compares the
			// two byte arrays, which throws at the first difference.
			SequencedDataPacket msg1 = new SequencedDataPacket(new Date(), 
					new MarketSnapshotMessage(Arrays.asList(
							new CurrencyPairInfo(
								"GBP/USD",
								Arrays.asList(),
								Arrays.asList(
										new PriceLevelInfo("1.50200", Arrays.asList(
												new OrderInfo(6500000, "1"))))),
							new CurrencyPairInfo(
									"USD/JPY",
									Arrays.asList(
											new PriceLevelInfo("96.500", Arrays.asList(
													new OrderInfo(500000, "2")))),
									Arrays.asList(
											new PriceLevelInfo("96.515", Arrays.asList(
													new OrderInfo(2000000, "4"))))),
							new CurrencyPairInfo(
									"EUR/USD",
									Arrays.asList(),
									Arrays.asList(
											new PriceLevelInfo("1.26515", Arrays.asList(
													new OrderInfo(1500000, "8"),
													new OrderInfo(5000000, "2"))),
											new PriceLevelInfo("1.26525", Arrays.asList(
													new OrderInfo(10000000, "10"))))))));

			println(msg1.dump());
			
			MessageBase msg2 = MessageBase.parse(new String(msg1.getBytes()));
			println(msg2.dump());

			msg1.compare(msg2);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
