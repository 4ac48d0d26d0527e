package com.melnodor.sb.adapter.reutersrmdssub;

import com.reuters.rfa.dictionary.FieldDictionary;
import com.reuters.rfa.omm.OMMMap;
import com.reuters.rfa.rdm.RDMMsgTypes;
import com.melnodor.sb.Tuple;

/**
 * Client that listens to Market-Price updates.
 */
public class MarketPriceClient extends AbstractMessageClient {

	private String className = "MarketPriceClient";

	@Override
	public String getClassName() {
		return className;
	}

	public MarketPriceClient(ReutersRMDSSubscribe adapter) {
		super(adapter);
	}

	/**
	 * @return message model type of Server messages processed by this client.
	 */
	@Override
	protected short getMessageModel() {
		return RDMMsgTypes.MARKET_PRICE;
	}

	/**
	 * @return human-readable message model name (used in logging)
	 */
	@Override
	protected String getMessageModelName() {
		// A fixed label, unlike the order book clients, which take their names from RDMMsgTypes.
		return "Market Price";
	}

	/**
	 * Market Price messages do not support OMMMaps; the map is discarded
	 * with a warning.
	 * 
	 * @return true if OMMMap in the message should be converted and copied into
	 *         the tuple's "data" field; false if not
	 */
	@Override
	protected boolean populateTupleWithMapInfo(Tuple tuple, String mapName,
			OMMMap ommMap, FieldDictionary fieldDictionary, String service,
			Subscription subscription) {
		// Logged for every message that carries a map. Returning false keeps the map out of the
		// tuple's data field.
		logger.warn("MarketPriceClient does not support OMMMaps in messages. Discarding OMMMap.");
		return false;
	}

	
	/**
     * Launches the adapter by delegating to ReutersRMDSSubscribe.main().
     */
	public static void main(String[] args) {
		// Lets this class act as an entry point for starting the adapter.
		ReutersRMDSSubscribe.main(args);
	}
}
