/*
 * Translates between FTL messages and tuples field by field, in both directions, and wraps the
 * teardown of subscribers, publishers, event queues and realms so that an FTLException is logged
 * as a warning instead of being thrown. Two static maps, built when the class loads, say which FTL
 * field type codes each tuple data type accepts. isCompatibleField reads them to filter incoming
 * fields before convertFTLMessageToTuple copies them. Both converters recurse into nested tuples
 * and tuple lists, extending a dotted prefix so that logs name the full field path.
 * ThreadLocalMessageCache gives each thread its own lazily created message per format name from
 * one realm.
 */
package com.melnodor.sb.adapter.tibcoftl;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.tibco.ftl.EventQueue;
import com.tibco.ftl.FTLException;
import com.tibco.ftl.Message;
import com.tibco.ftl.MessageFieldRef;
import com.tibco.ftl.MessageIterator;
import com.tibco.ftl.Publisher;
import com.tibco.ftl.Realm;
import com.tibco.ftl.Subscriber;
import com.tibco.ftl.TibDateTime;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Utility methods for TIBCO FTL adapters.
 */
public class FTLUtil {

    /**
     * Keeps one ThreadLocal per format name. Each thread that asks for a format gets its own
     * message, created from the realm on that thread's first call, and gets the same instance back
     * on later calls from that thread. This class never clears, resets or destroys the messages it
     * hands out.
     */
    public static class ThreadLocalMessageCache {
        private final Realm realm;
        /**
         * Guarded by synchronizing on the map itself in getMessage. The ThreadLocal values need no
         * lock, because each thread reads only its own slot.
         */
        private Map<String, ThreadLocal<Message>> threadLocalMessages = new HashMap<>();

        public ThreadLocalMessageCache(Realm realm) {
            this.realm = realm;
        }

        public Message getMessage(String format) {
            ThreadLocal<Message> threadLocalMessage;
            // The lookup and the insert happen under one lock, so two threads asking for a new
            // format at the same time install a single ThreadLocal instead of racing on the
            // unsynchronized HashMap.
            synchronized (threadLocalMessages) {
                threadLocalMessage = threadLocalMessages.get(format);
                if (threadLocalMessage == null) {
                    threadLocalMessage = new ThreadLocal<Message>() {
                        @Override
                        protected Message initialValue() {
                            // Runs once per thread, the first time that thread calls get() on this
                            // ThreadLocal. It captures the format parameter of the enclosing call.
                            return realm.createMessage(format);
                        }
                    };
                    threadLocalMessages.put(format, threadLocalMessage);
                }
            }
            // Called outside the lock, so creating a message for a thread's first use does not
            // block other threads looking up formats.
            return threadLocalMessage.get();
        }
    }

    /**
     * Maps each supported tuple type to the set of FTL field type codes it may be read from. The
     * key set alone decides isValidFieldType.
     */
    private static Map<DataType, Set<Integer>> validSBToFTLFieldTypes;
    /**
     * Used for LIST fields only. Maps each supported element type to the single FTL code its array
     * must have.
     */
    private static Map<DataType, Integer> validSBToFTLListFieldTypes;

    // Values are FTL message field type codes
    static {
        validSBToFTLFieldTypes = new HashMap<DataType, Set<Integer>>();
        validSBToFTLFieldTypes.put(DataType.BLOB, new HashSet<Integer>(Arrays.asList(0)));
        validSBToFTLFieldTypes.put(DataType.DOUBLE, new HashSet<Integer>(Arrays.asList(3)));
        // The LIST set holds exactly the values of validSBToFTLListFieldTypes below.
        // isCompatibleField does not consult it for lists, but LIST must be a key here for
        // isValidFieldType to accept list fields.
        validSBToFTLFieldTypes.put(DataType.LIST, new HashSet<Integer>(Arrays.asList(11, 4, 2, 8, 6)));
        validSBToFTLFieldTypes.put(DataType.LONG, new HashSet<Integer>(Arrays.asList(1)));
        validSBToFTLFieldTypes.put(DataType.STRING, new HashSet<Integer>(Arrays.asList(5)));
        validSBToFTLFieldTypes.put(DataType.TIMESTAMP, new HashSet<Integer>(Arrays.asList(10)));
        validSBToFTLFieldTypes.put(DataType.TUPLE, new HashSet<Integer>(Arrays.asList(7)));

        // BLOB has no entry here, so a list of blobs fails both isValidListElementType and
        // isCompatibleField.
        validSBToFTLListFieldTypes = new HashMap<DataType, Integer>();
        validSBToFTLListFieldTypes.put(DataType.DOUBLE, 4);
        validSBToFTLListFieldTypes.put(DataType.LONG, 2);
        validSBToFTLListFieldTypes.put(DataType.STRING, 6);
        validSBToFTLListFieldTypes.put(DataType.TIMESTAMP, 11);
        validSBToFTLListFieldTypes.put(DataType.TUPLE, 8);
    }

    /**
     * A non-list field passes only when the FTL code is in its type's set, and a type missing from
     * the map gives false. Lists are judged by element type alone. For example, a list of LONG
     * passes only for code 2, and code 4 passes only for a list of DOUBLE.
     */
    private static boolean isCompatibleField(Schema.Field sbField, int ftlFieldType) {
        DataType sbType = sbField.getDataType();
        Set<Integer> validFTLTypes = validSBToFTLFieldTypes.get(sbType);
        if (sbType != DataType.LIST) {
            return validFTLTypes != null && validFTLTypes.contains(ftlFieldType);
        } else {
            DataType sbElementType = sbField.getElementType().getDataType();
            // containsKey is tested first because get returns null for an unknown element type,
            // and comparing that Integer with an int would unbox it and throw
            // NullPointerException.
            return validSBToFTLListFieldTypes.containsKey(sbElementType) && validSBToFTLListFieldTypes.get(sbElementType) == ftlFieldType;
        }
    }

    /**
     * True for the seven types keyed in validSBToFTLFieldTypes, LIST included, whatever the list's
     * element type.
     */
    public static boolean isValidFieldType(DataType sbType) {
        return validSBToFTLFieldTypes.containsKey(sbType);
    }

    /**
     * True only for DOUBLE, LONG, STRING, TIMESTAMP and TUPLE elements.
     */
    public static boolean isValidListElementType(DataType sbType) {
        return validSBToFTLListFieldTypes.containsKey(sbType);
    }

    /**
     * Convert from FTL message to a tuple field-by-field.  Discard any fields in the FTL message that 
     * have no corresponding fields in the tuple or that are of incompatible types with the tuple fields.
     * 
     * We will write warning messages the first time each incompatible field (fully qualified for nested fields) is encountered, and we'll keep track
     * of incompatible fields using the uniquePerFieldWarnings set of fully qualified field names.
     */
    public static void convertFTLMessageToTuple(final String prefix, final Message message, final Tuple tuple, final Logger logger, final Set<String> uniquePerFieldWarnings) {
        // The loop is driven by the message, not the schema, so tuple fields the message does not
        // carry are left as they were.
        Schema schema = tuple.getSchema();
        for (MessageIterator it = message.iterator(); it.hasNext();) {
            MessageFieldRef ftlFieldRef = it.next();
            String fieldName = ftlFieldRef.getFieldName();
            // Nested calls pass the parent path plus ".". With an empty top-level prefix, field
            // "px" inside tuple field "quote" is reported as "quote.px".
            String fullyQualifiedFieldName = prefix + fieldName;

            // Unset fields and names missing from the schema are skipped silently. Only type
            // mismatches are warned about.
            if (message.isFieldSet(ftlFieldRef) && schema.hasField(fieldName)) {
                Schema.Field sbField = null;
                // The try wraps one field at a time. An exception on one field is logged, that
                // tuple field stays unset, and the loop carries on with the next field.
                try {
                    sbField = schema.getField(fieldName);

                    int ftlFieldType = message.getFieldType(ftlFieldRef);
                    if (!isCompatibleField(sbField, ftlFieldType)) {
                        // The path is recorded only while warn logging is enabled, and once
                        // recorded it is never warned about again for the lifetime of the caller's
                        // set.
                        if (logger.isWarnEnabled() && !uniquePerFieldWarnings.contains(fullyQualifiedFieldName)) {
                            uniquePerFieldWarnings.add(fullyQualifiedFieldName);
                            logger.warn(String.format("Incoming message field '%s' of type '%s' is not compatible with tuple field type of '%s'. Discarding field contents and suppressing additional warnings for this field.", fullyQualifiedFieldName, message.getFieldTypeString(ftlFieldType), sbField.getDataType().getName()));
                        }
                    } else {
                        DataType sbDataType = sbField.getDataType();
                        switch (sbDataType) {
                            case DOUBLE: {
                                double d = message.getDouble(ftlFieldRef);
                                tuple.setDouble(fieldName, d);
                                break;
                            }
                            case LONG: {
                                long l = message.getLong(ftlFieldRef);
                                tuple.setLong(fieldName, l);
                                break;
                            }
                            case STRING: {
                                String s = message.getString(ftlFieldRef);
                                tuple.setString(fieldName, s);
                                break;
                            }
                            case TIMESTAMP: {
                                TibDateTime dateTime = message.getDateTime(ftlFieldRef);
                                // The conversion goes through java.util.Date, so the tuple value
                                // carries at most millisecond precision.
                                Date date = dateTime.toDate();
                                Timestamp timestamp = new Timestamp(date);
                                tuple.setTimestamp(fieldName, timestamp);
                                break;
                            }
                            case TUPLE: {
                                Message nestedMessage = message.getMessage(ftlFieldRef);
                                // A fresh tuple from the field's own schema is filled recursively
                                // and then set. It replaces any earlier nested value instead of
                                // merging into it.
                                Tuple nestedTuple = sbField.getSchema().createTuple();
                                convertFTLMessageToTuple(fullyQualifiedFieldName + ".", nestedMessage, nestedTuple, logger, uniquePerFieldWarnings);
                                tuple.setTuple(sbField, nestedTuple);
                                break;
                            }
                            case BLOB: {
                                byte[] bytes = message.getOpaque(ftlFieldRef);
                                tuple.setBlobBuffer(fieldName, ByteArrayView.makeView(bytes));
                                break;
                            }
                            case LIST: {
                                DataType sbElementType = sbField.getElementType().getDataType();
                                switch (sbElementType) {
                                    case DOUBLE: {
                                        double[] doubles = message.getDoubleArray(ftlFieldRef);
                                        // Primitive arrays are boxed one element at a time into a
                                        // new list, because setList takes a List. An empty array
                                        // gives an empty list, not null.
                                        List<Double> doubleList = new LinkedList<Double>();
                                        for (double d : doubles) {
                                            doubleList.add(d);
                                        }
                                        tuple.setList(sbField, doubleList);
                                        break;
                                    }
                                    case LONG: {
                                        long[] longs = message.getLongArray(ftlFieldRef);
                                        List<Long> longList = new LinkedList<Long>();
                                        for (long l : longs) {
                                            longList.add(l);
                                        }
                                        tuple.setList(sbField, longList);
                                        break;
                                    }
                                    case STRING: {
                                        String[] strings = message.getStringArray(ftlFieldRef);
                                        // The LinkedList copy keeps the tuple's list independent
                                        // of the array that Arrays.asList wraps.
                                        List<String> stringList = new LinkedList<String>(Arrays.asList(strings));
                                        tuple.setList(sbField, stringList);
                                        break;
                                    }
                                    case TIMESTAMP: {
                                        TibDateTime[] dateTimes = message.getDateTimeArray(ftlFieldRef);
                                        List<Timestamp> timestampList = new LinkedList<Timestamp>();
                                        for (TibDateTime dateTime : dateTimes) {
                                            timestampList.add(new Timestamp(dateTime.toDate()));
                                        }
                                        tuple.setList(sbField, timestampList);
                                        break;
                                    }
                                    case TUPLE: {
                                        Message[] nestedMessages = message.getMessageArray(ftlFieldRef);
                                        List<Tuple> messageList = new LinkedList<Tuple>();
                                        for (Message nestedMessage : nestedMessages) {
                                            // Each element gets its own new tuple from the element
                                            // schema. All elements share the same path prefix, so
                                            // a mismatch warning for a field in one element
                                            // suppresses it for every other element and for later
                                            // messages.
                                            Tuple nestedTuple = sbField.getElementType().getSchema().createTuple();
                                            convertFTLMessageToTuple(fullyQualifiedFieldName + ".", nestedMessage, nestedTuple, logger, uniquePerFieldWarnings);
                                            messageList.add(nestedTuple);
                                        }
                                        tuple.setList(sbField, messageList);
                                        break;
                                    }
                                    // With the current maps, every element type that passes
                                    // isCompatibleField has a case above. This branch therefore
                                    // only fires if a type is added to the list map without a
                                    // conversion here, and the exception is caught below as a
                                    // field error.
                                    default:
                                        throw new Exception(String.format("SteamBase field '%s' uses an unsupported SteamBase data type: '%s'", fullyQualifiedFieldName, sbElementType.getName()));
                                }
                                break;
                            }
                            default:
                                throw new Exception(String.format("SteamBase field '%s' uses an unsupported SteamBase data type: '%s'", fullyQualifiedFieldName, sbDataType.getName()));
                        }
                    }
                } catch (Exception e) {
                    if (logger.isErrorEnabled()) {
                        // The stack trace is attached only at debug level. Otherwise only the
                        // exception's message text is logged.
                        logger.error(String.format("Error processing field %s: %s", fullyQualifiedFieldName, e.getMessage()), logger.isDebugEnabled() ? e : null);
                    }
                }
            }
        }
    }


    /**
     * Fields named "FTLLockMap", ignoring case, are never written to outgoing messages.
     */
    private static boolean isMagic(Schema.Field field) {
        return field.getName().equalsIgnoreCase("FTLLockMap");
    }

    /**
     * Convert from a tuple to an FTL message.  Set the fields of the FTL message by iterating over the fields of the tuple.
     * Check for nulls and don't set null values.  If the tuple contains any list with a null element, we will replace those with a default value;
     * a null nested tuple in a list field results in an empty nested message.
     */
    public static void convertTupleToFTLMessage(final String prefix, final Tuple tuple, final Message message, final Realm realm, final Logger logger, final Set<String> uniquePerFieldWarnings, final ThreadLocalMessageCache threadLocalMessageCache, final Map<String, String> nestedMessageFormats) {
        // The loop is driven by the tuple schema. Null fields are skipped, so the message omits
        // them rather than carrying a null value.
        for (Schema.Field sbField : tuple.getSchema().getFields()) {
            // As with the inbound direction, each field's conversion has its own try, so one
            // failing field is logged and the remaining fields are still written.
            if (!tuple.isNull(sbField) && !isMagic(sbField)) {
                String fieldName = sbField.getName();
                String fullyQualifiedFieldName = prefix + fieldName;
                DataType sbDataType = sbField.getDataType();
                try {
                    switch (sbDataType) {
                        case DOUBLE:
                            message.setDouble(fieldName, tuple.getDouble(fieldName));
                            break;
                        case LONG:
                            message.setLong(fieldName, tuple.getLong(fieldName));
                            break;
                        case STRING:
                            message.setString(fieldName, tuple.getString(fieldName));
                            break;
                        case TIMESTAMP: {
                            Timestamp now = tuple.getTimestamp(fieldName);
                            TibDateTime dateTime = new TibDateTime();
                            // toMsecs drops any detail finer than a millisecond.
                            dateTime.setFromMillis(now.toMsecs());
                            message.setDateTime(fieldName, dateTime);
                            break;
                        }
                        case TUPLE: {
                            // Nested formats are looked up by the full dotted path, such as
                            // "order.leg". With no map or no entry for the path, createMessage
                            // receives null.
                            String format = nestedMessageFormats == null ? null : nestedMessageFormats.get(fullyQualifiedFieldName);
                            // A fresh message is built for each nested tuple rather than taken
                            // from threadLocalMessageCache. It is released in the finally below.
                            Message nestedMessage = realm.createMessage(format);
                            try {
                                Tuple nestedTuple = tuple.getTuple(sbField);
                                convertTupleToFTLMessage(fullyQualifiedFieldName + ".", nestedTuple, nestedMessage, realm, logger, uniquePerFieldWarnings, threadLocalMessageCache, nestedMessageFormats);
                                message.setMessage(fieldName, nestedMessage);
                            } finally {
                                // The nested message is destroyed right after being set on its
                                // parent, or if that fails, and must not be used past this point.
                                nestedMessage.destroy();
                            }
                            break;
                        }
                        case BLOB:
                            message.setOpaque(fieldName, tuple.getBlobBuffer(fieldName).array());
                            break;
                        case LIST: {
                            DataType sbElementType = sbField.getElementType().getDataType();
                            switch (sbElementType) {
                                case DOUBLE: {
                                    List<Double> doubleList = tuple.getList(fieldName);
                                    // The array is sized from the list up front and filled with a
                                    // running index i, which is also the position given in null
                                    // warnings. For example, a null third element is logged as
                                    // position 2 and sent as 0.0. These warnings name only the
                                    // local field name and are logged on every occurrence.
                                    double[] doubles = new double[doubleList.size()];
                                    int i = 0;
                                    for (Double d : doubleList) {
                                        if (d == null) {
                                            logger.warn(String.format("Null value at position %d in list field %s will be replaced with 0.0", i, fieldName));
                                            d = 0.0;
                                        }
                                        doubles[i++] = d;
                                    }
                                    message.setArray(fieldName, doubles);
                                    break;
                                }
                                case LONG: {
                                    List<Long> longList = tuple.getList(fieldName);
                                    // Same pattern as the double case: a null at position i is
                                    // logged and sent as 0.
                                    long[] longs = new long[longList.size()];
                                    int i = 0;
                                    for (Long l : longList) {
                                        if (l == null) {
                                            logger.warn(String.format("Null value at position %d in list field %s will be replaced with 0L", i, fieldName));
                                            l = 0L;
                                        }
                                        longs[i++] = l;
                                    }
                                    message.setArray(fieldName, longs);
                                    break;
                                }
                                case STRING: {
                                    List<String> stringList = tuple.getList(fieldName);
                                    // A null element becomes "" so the array has no null slots.
                                    // The position logged is the element's index.
                                    String[] strings = new String[stringList.size()];
                                    int i = 0;
                                    for (String s : stringList) {
                                        if (s == null) {
                                            logger.warn(String.format("Null value at position %d in list field %s will be replaced with an empty string", i, fieldName));
                                            s = "";
                                        }
                                        strings[i++] = s;
                                    }
                                    message.setArray(fieldName, strings);
                                    break;
                                }
                                case TIMESTAMP: {
                                    List<Timestamp> timestampList = tuple.getList(fieldName);
                                    // Every element, including a null replaced by the epoch value,
                                    // gets its own new TibDateTime set from milliseconds.
                                    TibDateTime[] dateTimes = new TibDateTime[timestampList.size()];
                                    int i = 0;
                                    for (Timestamp t : timestampList) {
                                        if (t == null) {
                                            logger.warn(String.format("Null value at position %d in list field %s will be replaced with a timestamp representing the epoch", i, fieldName));
                                            t = Timestamp.msecs(0L, 0L);
                                        }
                                        TibDateTime dateTime = new TibDateTime();
                                        dateTime.setFromMillis(t.toMsecs());
                                        dateTimes[i++] = dateTime;
                                    }
                                    message.setArray(fieldName, dateTimes);
                                    break;
                                }
                                case TUPLE: {
                                    List<Tuple> tupleList = tuple.getList(fieldName);
                                    // The array starts with every slot null. The finally destroys
                                    // only the filled slots, so messages already built are still
                                    // released if createMessage throws partway through the list.
                                    Message[] nestedMessages = new Message[tupleList.size()];
                                    try {
                                    int i = 0;
                                    for (Tuple nestedTuple : tupleList) {
                                        // All elements use the format looked up for the list
                                        // field's path, so every element shares one format.
                                        String format = nestedMessageFormats == null ? null : nestedMessageFormats.get(fullyQualifiedFieldName);
                                        Message nestedMessage = realm.createMessage(format);
                                        // A null element still produces a created, empty message.
                                        // This keeps array positions aligned with list positions.
                                        if (nestedTuple == null) {
                                            logger.warn(String.format("Null value at position %d in list field %s will be replaced with an empty message", i, fieldName));
                                        } else {
                                            convertTupleToFTLMessage(fullyQualifiedFieldName + ".", nestedTuple, nestedMessage, realm, logger, uniquePerFieldWarnings, threadLocalMessageCache, nestedMessageFormats);
                                        }
                                        nestedMessages[i++] = nestedMessage;
                                    }
                                    message.setArray(fieldName, nestedMessages);
                                    } finally {
                                        // This also runs after a successful setArray, so every
                                        // element message is destroyed once it is set on the
                                        // parent, following the same rule as a single nested
                                        // message.
                                        for (Message nestedMsg : nestedMessages) {
                                            if (nestedMsg != null) {
                                                nestedMsg.destroy();
                                            }
                                        }
                                    }
                                    break;
                                }
                                default:
                                    throw new Exception(String.format("SteamBase field '%s' uses an unsupported SteamBase data type: '%s'", fullyQualifiedFieldName, sbElementType.getName()));
                            }
                            break;
                        }
                        default:
                            throw new Exception(String.format("SteamBase field '%s' uses an unsupported SteamBase data type: '%s'", fullyQualifiedFieldName, sbDataType.getName()));
                    }
                } catch (Exception e) {
                    if (logger.isErrorEnabled()) {
                        logger.error(String.format("Error processing field %s: %s", fullyQualifiedFieldName, e.getMessage()), logger.isDebugEnabled() ? e : null);
                    }
                }
            }
        }
    }

    /**
     * Removes the subscriber from the event queue first, when a queue is given, then closes the
     * subscriber. Each step has its own catch, so a failed removal still lets the close run. A
     * null queue skips removal entirely.
     */
    public static void closeSubscriber(Subscriber subscriber, EventQueue eventQueue, String endpointName, Logger logger) {
        if (eventQueue != null) {
            try {
                // Removal comes before close, so the queue stops dispatching to the subscriber
                // before the subscriber goes away.
                eventQueue.removeSubscriber(subscriber);
            } catch (FTLException e) {
                if (logger.isWarnEnabled()) {
                    logger.warn(String.format("Error removing subscriber for endpoint '%s' from event queue: %s", endpointName, e.getMessage()), logger.isDebugEnabled() ? e : null);
                }
            }
        }
        try {
            subscriber.close();
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Subscriber for endpoint '%s' closed", endpointName));
            }
        } catch (FTLException e) {
            if (logger.isWarnEnabled()) {
                logger.warn(String.format("Error closing subscriber for endpoint '%s': %s", endpointName, e.getMessage()), logger.isDebugEnabled() ? e : null);
            }
        }
    }

    /**
     * Only FTLException is caught and logged as a warning, so cleanup code can go on to close
     * other resources. Any other exception propagates to the caller.
     */
    public static void closePublisher(Publisher publisher, Logger logger) {
        try {
            publisher.close();
            if (logger.isDebugEnabled()) {
                logger.debug("Publisher closed");
            }
        } catch (FTLException e) {
            if (logger.isWarnEnabled()) {
                logger.warn(String.format("Error closing publisher: %s", e.getMessage()), logger.isDebugEnabled() ? e : null);
            }
        }
    }

    /**
     * Follows the same pattern as closePublisher. The debug line is logged only when destroy
     * returns normally.
     */
    public static void destroyEventQueue(EventQueue eventQueue, Logger logger) {
        try {
            eventQueue.destroy();
            if (logger.isDebugEnabled()) {
                logger.debug("Event queue destroyed");
            }
        } catch (FTLException e) {
            if (logger.isWarnEnabled()) {
                logger.warn(String.format("Error destroying event queue: %s", e.getMessage()), logger.isDebugEnabled() ? e : null);
            }
        }
    }

    /**
     * Follows the same pattern as closePublisher, for the realm.
     */
    public static void closeRealm(Realm realm, Logger logger) {
        try {
            realm.close();
            if (logger.isDebugEnabled()) {
                logger.debug("Realm closed");
            }
        } catch (FTLException e) {
            if (logger.isWarnEnabled()) {
                logger.warn(String.format("Error closing realm: %s", e.getMessage()), logger.isDebugEnabled() ? e : null);
            }
        }
    }

    /**
     * Joins the three names with '|', so ("inst", "in", "T") gives "inst|in|T". String.format
     * writes a null argument as the text "null".
     */
    public static String makeLockName(String instanceName, String streamName, String tableName) {
        return String.format("%s|%s|%s", instanceName, streamName, tableName);
    }
}
