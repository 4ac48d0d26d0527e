package com.melnodor.sb.adapter.clusterpubsub;

import com.kabira.platform.CacheManager;
import com.kabira.platform.KeyComparisonOperator;
import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyFieldValueRangeList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyOrderedBy;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.QueryScope;
import com.kabira.platform.Transaction;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.Managed;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.ByteOrderedDataOutput;

import java.nio.ByteBuffer;
import java.util.Iterator;

/**
 * The key is unique on topic plus ordinal, so one topic cannot hold two entries with the same
 * ordinal. Because the key is ordered, queries can range over ordinal and return entries ascending
 * or descending.
 */
@Managed
@Key(name = "ByTopicOrdinal", unique = true, ordered = true, fields = { "topic", "ordinal" })
public class History {

	/** a string of the topic on which the tuple was published */
	private final String topic;

	/** the ordinal number for this tuple */
	private final long ordinal;

	/** the serialized version of the tuple published */
	private final byte[] tupleData;

	// The named cache is set up before any field is assigned. Construction must happen inside an
	// active transaction.
	public History(String topic, byte[] tupleData, long ordinal) {
		createNamedCache();
		this.topic = topic;
		this.tupleData = tupleData;
		this.ordinal = ordinal;
	}

	@Override
	public String toString() {
		return "History [topic = " + topic + ", ordinal = " + ordinal
				+ ", tuple = " + tupleData + "]";
	}

	// Writes the tuple in its schema's byte order and returns only the written bytes. This is the
	// format that deserializeTuple and IClusterSub receive.
	public static byte[] serializeTuple(Tuple tuple) {
		Schema schema = tuple.getSchema();
		ByteOrderedDataOutput byteOrderDataSerialize = new ByteOrderedDataOutput(
				SchemaUtil.getApproximateSize(schema), schema.getByteOrder());
		tuple.serialize(byteOrderDataSerialize);
		return byteOrderDataSerialize.getExactBufferCopy();
	}

	// The schema must be the one the bytes were written with, since its byte order is used to read
	// them back.
	public static Tuple deserializeTuple(Schema schema, byte[] data) {
		return schema.createTuple(ByteBuffer.wrap(data), schema.getByteOrder());
	}

	// based on the supplied topic name, the history of tuples published to that
	// topic will be returned ordered by its ordinal
	@SuppressWarnings("unchecked")
	public static Iterable<History> getHistory(String topic) {
		// select * from History where topic = ? order by ordinal

		KeyManager<History> km = new KeyManager<History>();
		KeyQuery<History> kq = km.createKeyQuery(History.class, "ByTopicOrdinal");
		KeyFieldValueList kvfl = new KeyFieldValueList();
		kvfl.add("topic", topic);

		kq.setQueryScope(QueryScope.QUERY_CLUSTER);
		kq.defineQuery(kvfl);

		// Results come in ascending ordinal order and are write-locked. The range variant below
		// reads them without locks.
		return kq.getResults(KeyOrderedBy.ASCENDING, LockMode.WRITELOCK);
	}

	@SuppressWarnings("unchecked")
	public static Iterable<History> getHistory(String topic, Long startOrdinal,
			Long endOrdinal) {
		KeyManager<History> km = new KeyManager<History>();
		KeyQuery<History> kq = km.createKeyQuery(History.class,
				"ByTopicOrdinal");
		KeyFieldValueRangeList kvfl = new KeyFieldValueRangeList();
		kvfl.add("topic", topic, KeyComparisonOperator.EQ);
		// A null bound leaves that side open. With both bounds null, the whole topic is returned.
		if (startOrdinal != null) {
			kvfl.add("ordinal", startOrdinal, KeyComparisonOperator.GTE);
		}
		if (endOrdinal != null) {
			kvfl.add("ordinal", endOrdinal, KeyComparisonOperator.LTE);
		}

		kq.setQueryScope(QueryScope.QUERY_CLUSTER);
		kq.defineQuery(kvfl);

		return kq.getResults(KeyOrderedBy.ASCENDING, LockMode.NOLOCK);
	}

	/**
	 * Removes the specified message along with all prior messages from a
	 * topic's history
	 *
	 * @param topic
	 *            the name of a topic
	 * @param ord
	 *            the ordinal at and before which the topic's history is to be
	 *            removed
	 */
	public static void flushAt(String topic, long ord) {
		// Select * from History where topic = ? and ordinal <= ord order by
		// ordinal desc

		KeyManager<History> km = new KeyManager<History>();
		KeyQuery<History> kq = km.createKeyQuery(History.class,
				"ByTopicOrdinal");
		KeyFieldValueRangeList kvfl = new KeyFieldValueRangeList();
		kvfl.add("topic", topic, KeyComparisonOperator.EQ);
		// The bound is inclusive. Descending order visits the newest matching entry first.
		kvfl.add("ordinal", ord, KeyComparisonOperator.LTE);

		kq.setQueryScope(QueryScope.QUERY_CLUSTER);
		kq.defineQuery(kvfl);

		removeHistoryObjects(kq.getResults(
				com.kabira.platform.KeyOrderedBy.DESCENDING,
				com.kabira.platform.LockMode.WRITELOCK));
	}

	public static void clearHistory(String topic) {
		// DELETE FROM History WHERE topic = ?

		KeyManager<History> km = new KeyManager<History>();
		KeyQuery<History> kq = km.createKeyQuery(History.class,
				"ByTopicOrdinal");
		KeyFieldValueRangeList kvfl = new KeyFieldValueRangeList();
		kvfl.add("topic", topic, KeyComparisonOperator.EQ);
		// Topic ordinals start at 0, so this bound matches every entry Topic stores. Entries with
		// negative ordinals would not be matched.
		kvfl.add("ordinal", (long) 0, KeyComparisonOperator.GTE);

		kq.setQueryScope(QueryScope.QUERY_CLUSTER);
		kq.defineQuery(kvfl);

		removeHistoryObjects(kq.getResults(
				com.kabira.platform.KeyOrderedBy.ASCENDING,
				com.kabira.platform.LockMode.WRITELOCK));
	}

	// A null result is ignored. Each matched entry is passed to CacheFlusher one at a time.
	private static void removeHistoryObjects(Iterable<History> iter) {
		if (iter != null) {
			Iterator<History> hist = iter.iterator();
			while (hist.hasNext()) {
				History tempHist = hist.next();
				CacheManager.CacheFlusher.flush(tempHist);
			}
		}
	}

	/**
	 * Returns the message ordinal
	 *
	 * @return the message ordinal
	 */
	public long getOrdinal() {
		return ordinal;
	}

	/**
	 * Returns the tuple data
	 *
	 * @return the tuple data
	 */
	public byte[] getTupleData() {
		return tupleData;
	}

	// Requires an active transaction. Because of getOrCreate, the cache setup may run on every
	// construction.
	private static void createNamedCache() {
		assert Transaction.isActive() : "Creating named cache "
				+ History.class.getSimpleName();
		CacheManager.Cache cache = CacheManager.getOrCreateCache(History.class
				.getSimpleName());
		cache.addClass(History.class);
		cache.enable();
	}

}
