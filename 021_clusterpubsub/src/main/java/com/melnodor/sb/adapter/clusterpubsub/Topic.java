package com.melnodor.sb.adapter.clusterpubsub;

import com.kabira.platform.CacheManager;
import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyNullValueError;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.QueryScope;
import com.kabira.platform.Transaction;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Only topicName is in the key, so a topic's identity is its name alone. xmlSchema is not used to
 * look it up.
 */
@Managed
@Key(name = "ByTopic", unique = true, fields = {"topicName" })
public final class Topic {

	/** A String representing the name of the topic */
	private final String topicName;

	/**
	 * An Xml representation of the schema associated with the topics payload
	 */
	private final String xmlSchema;

	// Lowest ordinal still kept in history after the last trim.
	private long firstOrdinal = 0;

	// Next ordinal to assign. Published tuples get consecutive values starting at 0.
	long ordinal = 0;

	// A value of 0 or less turns off history recording in publish.
	private long historySize = 0;

	// Extra slack above historySize before trimming. At 0.1 with historySize 100, trimming starts
	// at 110 entries.
	private double historyThresholdPercent = 0.1;

	/**
	 * Asynchronous publishing is ON by default
	 */
	private boolean asynchronousPublish = true;

	// Never null. Read and written only as a whole array through getSubscribers and
	// setSubscribers.
	private Subscriber[] subscribers = new Subscriber[0];

	public Topic(@KeyField(fieldName = "topicName") String name,
			@KeyField(fieldName = "xmlSchema") String xmlSchema) {
		createNamedCache();
		topicName = name;
		this.xmlSchema = xmlSchema;
	}

	public Schema getSchema() throws StreamBaseException {
		return new Schema(xmlSchema);
	}

	public static void reset(String topicName, Schema schema)
			throws KeyNullValueError, StreamBaseException {
		Topic topic = getOrCreateTopicByName(topicName, schema);
		topic.reset();
	}

	// Leaves historySize, the threshold and the subscribers unchanged.
	public void reset() {
		ordinal = 0;
		firstOrdinal = 0;
		History.clearHistory(topicName);
	}

	@SuppressWarnings("unchecked")
	public static Topic getOrCreateTopicByName(String name, Schema schema)
			throws KeyNullValueError, StreamBaseException {

		// Select * from Topic where topicName = name

		KeyManager<Topic> km = new KeyManager<Topic>();
		KeyQuery<Topic> kq = km.createKeyQuery(Topic.class, "ByTopic");
		KeyFieldValueList kvfl = new KeyFieldValueList();
		kvfl.add("topicName", name);

		kq.setQueryScope(QueryScope.QUERY_CLUSTER);
		kq.defineQuery(kvfl);

		KeyFieldValueList additionalFields = new KeyFieldValueList();
		additionalFields.add("xmlSchema",
				Topic.getSchemaAsString(schema));
		// The topic is read-locked whether it was found or newly created. xmlSchema is supplied
		// for the create case.
		return kq.getOrCreateSingleResult(LockMode.READLOCK, additionalFields);
	}

	// The returned XML is the text that getSchema parses back into a Schema.
	public static String getSchemaAsString(Schema schema)
			throws StreamBaseException {
		String result;
		try {
			DOMSource domSource = new DOMSource(schema.as_xml());

			StringWriter writer = new StringWriter();
			StreamResult streamResult = new StreamResult(writer);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer;

			transformer = tf.newTransformer();
			transformer.transform(domSource, streamResult);

			result = writer.toString();
		} catch (TransformerException ex) {
			throw new StreamBaseException("Error converting schema to XML: "
					+ ex.getMessage(), ex);
		}

		return result;
	}

	/**
	 * Returns the number of subscribers registered to a particular topic
	 *
	 * @return the number of subscribers
	 */
	public long getNumberSubscribers() {
		return subscribers.length;
	}

	/**
	 * Registers a subscriber to a particular topic
	 *
	 * @param sub
	 *            A subscriber
	 */
	public void register(Subscriber sub) {
		addSub(sub);
	}

	/**
	 * Unregisters a subscriber from a particular topic
	 *
	 * @param sub
	 *            A subscriber
	 */
	public void unregister(Subscriber sub) {
		removeSub(sub);
	}

	/**
	 * Returns the maximum number of messages that can be stored in history
	 *
	 * @return maximum history size
	 */
	public long getHistorySize() {
		return historySize;
	}

	/**
	 * Sets the maximum number of messages that can be stored in history
	 *
	 * @param size
	 *            maximum history size
	 */
	public void setHistorySize(long size) {
		// Only 0 clears stored history right away. A smaller positive size takes effect at the
		// next trim in publish.
		if (size == 0)
			History.clearHistory(topicName);
		historySize = size;
	}

	/**
	 * Sets the percent of historySize that can still be stored before older
	 * messages are removed
	 *
	 * @param percent
	 *            a value from 0 to 100
	 */
	public void setHistoryThresholdPercent(int percent) {
		// Negative values become 0. Values above 100 are not capped, so 150 gives 1.5.
		if (percent < 0)
			percent = 0;
		historyThresholdPercent = percent == 0 ? 0 : percent / 100.0;
	}

	/**
	 * Returns the first ordinal in the history buffer
	 *
	 * @return the first ordinal
	 */
	public long getFirstOrdinal() {
		return firstOrdinal;
	}

	/**
	 * Returns the ordinal of the next message to be added to the topic
	 *
	 * @return the next ordinal
	 */
	public long getOrdinal() {
		return ordinal;
	}


	/**
	 * @return the threshold percent
	 */
	public double getThresholdPercent() {
		return historyThresholdPercent;
	}

	/**
	 * Returns the tuple delivery method
	 *
	 * @return true is delivery is asynchronous, false if synchronous
	 */
	public boolean isPublishAsynchronous() {
		return asynchronousPublish;
	}

	/**
	 * Sets the tuple delivery method
	 *
	 * @param asynchronousPublish
	 *            true to set delivery asynchronous, false for synchronous
	 *            delivery
	 */
	public void setAsynchronousPublish(boolean asynchronousPublish) {
		this.asynchronousPublish = asynchronousPublish;
	}

	/**
	 * Publishes a set of tuples to a particular topic
	 *
	 * @param tuples
	 *            a set of Strands tuples
	 * @throws StreamBaseException
	 */
	public void publish(Tuple[] tuples) throws StreamBaseException {
		// publish a group of tuples

		// Serialize each tuple to a byte array

		byte[][] tuplesData = new byte[tuples.length][];
		// The whole block of ordinals is reserved before the loop. If a tuple fails partway, the
		// counter has already moved past the batch.
		long currentOrdinal = ordinal;
		ordinal += tuples.length;
		int tupleIndex = 0;
		for (Tuple tuple : tuples) {

			long tupleOrdinal = currentOrdinal++;
			try {
				// Field 0 must accept a long. It is set before serializing, so the stored and
				// delivered bytes carry the ordinal.
				tuple.setLong(0, tupleOrdinal);
			} catch (Exception e) {
				throw new StreamBaseException("Failed to set tuple ordinal "
						+ tupleOrdinal, e);
			}

			tuplesData[tupleIndex] = History.serializeTuple(tuple);

			if (historySize > 0) {
				new History(topicName, tuplesData[tupleIndex], tupleOrdinal);
			}

			tupleIndex++;
		}

		if (historySize > 0) {
			// Example with historySize 100 and threshold 0.1, starting at 0. When ordinal reaches
			// 110, firstOrdinal becomes 10 and flushAt(9) drops 0..9, leaving 10..109.
			if (ordinal - firstOrdinal >= historySize + historySize
					* historyThresholdPercent) {
				firstOrdinal = ordinal - historySize;
				History.flushAt(topicName, firstOrdinal - 1);
			}
		}

		// Uses a fresh copy of the subscriber list. Each subscriber gets the whole batch in one
		// call.
		List<Subscriber> subscribers = getSubscribers();
		for (Subscriber sub : subscribers) {
			if (asynchronousPublish) {
				sub.receivedAsync(tuplesData);
			} else {
				sub.received(tuplesData);
			}
		}
	}

	/**
	 * Publishes a tuple to a particular topic
	 *
	 * @param tuple
	 *            a Strands tuple
	 * @throws StreamBaseException
	 */
	public void publish(Tuple tuple) throws StreamBaseException {
		// single tuple publish

		long tupleOrdinal = ordinal++;
		try {
			tuple.setLong(0, tupleOrdinal);
		} catch (Exception e) {
			throw new StreamBaseException("Failed to set tuple ordinal "
					+ tupleOrdinal, e);
		}

		// Serialize the tuple to a byte array, its ordinal set

		byte[] tupleData = History.serializeTuple(tuple);

		if (historySize > 0) {
			new History(topicName, tupleData, tupleOrdinal);

			// Same trim rule as the batch publish, checked after every single tuple.
			if (ordinal - firstOrdinal >= historySize + historySize
					* historyThresholdPercent) {
				firstOrdinal = ordinal - historySize;
				History.flushAt(topicName, firstOrdinal - 1);
			}
		}

		List<Subscriber> subscribers = getSubscribers();
		for (Subscriber sub : subscribers) {

			if (asynchronousPublish) {
				sub.receivedAsync(tupleData);
			} else {
				sub.received(tupleData);
			}
		}
	}

	private void removeSub(Subscriber sub) {
		List<Subscriber> subs = getSubscribers();
		// Removes the first equal entry. Unregistering a subscriber that is not registered changes
		// nothing.
		subs.remove(sub);
		setSubscribers(subs);
	}

	private void addSub(Subscriber sub) {
		List<Subscriber> subs = getSubscribers();
		// With assertions off, a duplicate is added again and receives every tuple twice.
		assert !subs.contains(sub): sub;
		subs.add(sub);
		setSubscribers(subs);
	}

	// Skips null slots. The result is a new mutable list that callers may change and pass to
	// setSubscribers.
	private List<Subscriber> getSubscribers() {
		List<Subscriber> subs = new ArrayList<Subscriber>();
		if (subscribers.length == 0) {
			return subs;
		}
		for (Subscriber s : subscribers) {
			if (s != null) {
				subs.add(s);
			}
		}
		return subs;
	}

	private void setSubscribers(List<Subscriber> subs) {
		subscribers = subs.toArray(new Subscriber[subs.size()]);
	}

	// Requires an active transaction.
	private static void createNamedCache() {
		assert Transaction.isActive() : "Creating named cache "
				+ Topic.class.getSimpleName();
		CacheManager.Cache cache = CacheManager.getOrCreateCache(Topic.class
				.getSimpleName());
		cache.addClass(Topic.class);
		cache.enable();
	}

}
