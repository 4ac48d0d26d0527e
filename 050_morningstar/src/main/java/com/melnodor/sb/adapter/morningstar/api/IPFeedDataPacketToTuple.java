/*
 * Turns each decoded feed packet into a tuple and hands it to the adapter's send method for that
 * packet's message type. sendDataPacketTuple picks a private send method by message type. Each one
 * drops the packet if the adapter has that type disabled, and otherwise builds a tuple with
 * convertDataMessageFields against the adapter's schema for the type. That builder fills the
 * optional header fields, then names each packet field through the adapter's dictionary and
 * converts its raw bytes with the convertMsFieldTo* method that matches the schema field's data
 * type. Two sets held by the instance record which missing-field and data-loss warnings were
 * already logged, so each is written once for the life of the instance.
 */
package com.melnodor.sb.adapter.morningstar.api;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.morningstar.IMorningStarAdapter;
import com.melnodor.sb.adapter.morningstar.ipfeed.GetIPFeedFactory;
import com.melnodor.sb.adapter.morningstar.ipfeed.IPFeedPacket;
import com.melnodor.sb.util.Msg;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class IPFeedDataPacketToTuple {

    // Fields used in the headers for all adapter schemas
    public final String SYMBOL_FIELD_NAME = "Symbol";
    /**
     * Filled from the enum value of the packet's security type, and only when the target schema
     * has a field with this name.
     */
    public final String SECURITY_TYPE_FIELD_NAME = "SecurityType";
    /**
     * Filled from the packet's exchange id, and only when the schema has a field with this name.
     */
    public final String EXCHANGE_ID_FIELD_NAME = "ExchangeId";
    public final String MARKET_CENTER_FIELD_NAME = "MarketCenter";

    /**
     * Supplies the enabled flags, schemas, field dictionary, skip-missing-field setting, logger
     * and the per-type send methods; every send path dereferences it.
     */
    private IMorningStarAdapter morningStarAdapter = null;
    /**
     * Keys are the dictionary field name, a dash, then the message type value, so one name missing
     * for two message types is warned about twice, once per type.
     */
    private Set<String> missingFields = new HashSet<String>();

    /**
     * The adapter is held for the object's lifetime and is read again on every packet, so changes
     * to its enabled flags or schemas apply to later packets.
     */
    public IPFeedDataPacketToTuple(IMorningStarAdapter morningStarAdapter) {
        this.morningStarAdapter = morningStarAdapter;
    }

    /**
     * A null packet returns at once. Eight message types produce a tuple, four are logged at warn
     * level every time they arrive, and any other value is ignored without logging.
     */
    public void sendDataPacketTuple(MsPacket msPacket) {
        if (msPacket == null)
            return;

        switch (msPacket.getMessageType()) {
        case TF_MSG_TYPE_ADMIN:
            sendAdminPacket(msPacket);
            break;

        case TF_MSG_TYPE_CHART:
            sendChartPacket(msPacket);
            break;

        case TF_MSG_TYPE_CLOSE:
            sendClosePacket(msPacket);
            break;

        case TF_MSG_TYPE_NEWS:
            sendNewsPacket(msPacket);
            break;

        case TF_MSG_TYPE_QUOTE:
            sendQuotePacket(msPacket);
            break;

        case TF_MSG_TYPE_RECAP:
            sendRecapPacket(msPacket);
            break;

        case TF_MSG_TYPE_STATIC:
            sendStaticPacket(msPacket);
            break;

        case TF_MSG_TYPE_TRADE:
            sendTradePacket(msPacket);
            break;

        // These warnings are not deduplicated, so a feed that keeps sending such messages logs one
        // line per packet.
        case TF_MSG_TYPE_OTHERS:
            morningStarAdapter.getStatusPort().getLogger().warn(
                    "Other messages are currently not handled: {}", GetIPFeedFactory.convertMsPacketToString(msPacket));
            break;

        case TF_MSG_TYPE_CONTROL:
            morningStarAdapter.getStatusPort().getLogger().warn(
                    "Control messages are currently not handled: {}", GetIPFeedFactory.convertMsPacketToString(msPacket));
            break;

        case TF_MSG_TYPE_DYNAMIC:
            morningStarAdapter.getStatusPort().getLogger().warn(
                    "Dynamic messages are currently not handled: {}", GetIPFeedFactory.convertMsPacketToString(msPacket));
            break;

        case TF_MSG_TYPE_UNDEF:
            morningStarAdapter.getStatusPort().getLogger().warn(
                    "Received an undefined message type: {}", GetIPFeedFactory.convertMsPacketToString(msPacket));
            break;

        default:
            break;
        }
    }

    /**
     * The same pattern is used for all eight handled types: a disabled type is dropped and logged
     * only at debug level; an enabled type is converted and sent.
     */
    private void sendAdminPacket(MsPacket msPacket) {

        // Check if the message type has been enabled
        if (!morningStarAdapter.isAdminMessageEnabled()) {
            // Checking isDebugEnabled first avoids turning the whole packet into a string when the
            // message would be discarded anyway.
            if (morningStarAdapter.getStatusPort().getLogger().isDebugEnabled())
                morningStarAdapter.getStatusPort().getLogger().debug("Received a Admin message type, but Admin not enabled: {}",
                        GetIPFeedFactory.convertMsPacketToString(msPacket));
            return;
        }

        // The schema name passed here is only used as part of the data-loss warning key and in
        // trace text; the schema object decides which fields are filled.
        morningStarAdapter.sendAdminMessageTuple(convertDataMessageFields("Admin", morningStarAdapter.getAdminMessageSchema(),
                msPacket));
    }

    private void sendChartPacket(MsPacket msPacket) {

        // Check if the message type has been enabled
        if (!morningStarAdapter.isChartMessageEnabled()) {
            if (morningStarAdapter.getStatusPort().getLogger().isDebugEnabled())
                morningStarAdapter.getStatusPort().getLogger().debug("Received a Chart message type, but Chart not enabled: {}",
                        GetIPFeedFactory.convertMsPacketToString(msPacket));
            return;
        }

        morningStarAdapter.sendChartMessageTuple(convertDataMessageFields("Chart", morningStarAdapter.getChartMessageSchema(),
                msPacket));
    }

    private void sendClosePacket(MsPacket msPacket) {

        // Check if the message type has been enabled
        if (!morningStarAdapter.isCloseMessageEnabled()) {
            if (morningStarAdapter.getStatusPort().getLogger().isDebugEnabled())
                morningStarAdapter.getStatusPort().getLogger().debug("Received a Close message type, but Close not enabled: {}",
                        GetIPFeedFactory.convertMsPacketToString(msPacket));
            return;
        }

        morningStarAdapter.sendCloseMessageTuple(convertDataMessageFields("Close", morningStarAdapter.getCloseMessageSchema(),
                msPacket));
    }

    private void sendNewsPacket(MsPacket msPacket) {

        // Check if the message type has been enabled
        if (!morningStarAdapter.isNewsMessageEnabled()) {
            if (morningStarAdapter.getStatusPort().getLogger().isDebugEnabled())
                morningStarAdapter.getStatusPort().getLogger().debug("Received a News message type, but News not enabled: {}",
                        GetIPFeedFactory.convertMsPacketToString(msPacket));
            return;
        }

        morningStarAdapter.sendNewsMessageTuple(convertDataMessageFields("News", morningStarAdapter.getNewsMessageSchema(),
                msPacket));
    }

    private void sendQuotePacket(MsPacket msPacket) {

        // Check if the message type has been enabled
        if (!morningStarAdapter.isQuoteMessageEnabled()) {
            if (morningStarAdapter.getStatusPort().getLogger().isDebugEnabled())
                morningStarAdapter.getStatusPort().getLogger().debug("Received a Quote message type, but Quote not enabled: {}",
                        GetIPFeedFactory.convertMsPacketToString(msPacket));
            return;
        }

        morningStarAdapter.sendQuoteMessageTuple(convertDataMessageFields("Quote", morningStarAdapter.getQuoteMessageSchema(),
                msPacket));
    }

    private void sendRecapPacket(MsPacket msPacket) {

        // Check if the message type has been enabled
        if (!morningStarAdapter.isRecapMessageEnabled()) {
            if (morningStarAdapter.getStatusPort().getLogger().isDebugEnabled())
                morningStarAdapter.getStatusPort().getLogger().debug("Received a Recap message type, but Recap not enabled: {}",
                        GetIPFeedFactory.convertMsPacketToString(msPacket));
            return;
        }

        morningStarAdapter.sendRecapMessageTuple(convertDataMessageFields("Recap", morningStarAdapter.getRecapMessageSchema(),
                msPacket));
    }

    private void sendStaticPacket(MsPacket msPacket) {

        // Check if the message type has been enabled
        if (!morningStarAdapter.isStaticMessageEnabled()) {
            if (morningStarAdapter.getStatusPort().getLogger().isDebugEnabled())
                morningStarAdapter.getStatusPort().getLogger().debug("Received a message type, but not enabled: {}",
                        GetIPFeedFactory.convertMsPacketToString(msPacket));
            return;
        }

        morningStarAdapter.sendStaticMessageTuple(convertDataMessageFields("Static", morningStarAdapter.getStaticMessageSchema(),
                msPacket));
    }

    private void sendTradePacket(MsPacket msPacket) {

        // Check if the message type has been enabled
        if (!morningStarAdapter.isTradeMessageEnabled()) {
            if (morningStarAdapter.getStatusPort().getLogger().isDebugEnabled())
                morningStarAdapter.getStatusPort().getLogger().debug("Received a Trade message type, but Trade not enabled: {}",
                        GetIPFeedFactory.convertMsPacketToString(msPacket));
            return;
        }

        morningStarAdapter.sendTradeMessageTuple(convertDataMessageFields("Trade", morningStarAdapter.getTradeMessageSchema(),
                msPacket));
    }

    /**
     * Builds one tuple per packet and returns it even if some fields failed, so a partly filled
     * tuple is still sent. Header fields come first, then the packet fields in packet order; a
     * field named twice is overwritten by the later value.
     */
    private Tuple convertDataMessageFields(String schemaName, Schema schema, MsPacket msPacket) {
        // Any field that no step below sets keeps the value the new tuple starts with.
        Tuple tuple = schema.createTuple();

        // Set the standard fields if they are configured
        try {
            // All three header fields share one try, so a TupleException on one skips the header
            // fields after it, but the data fields are still converted.
            if (schema.hasField(SYMBOL_FIELD_NAME))
                tuple.setField(SYMBOL_FIELD_NAME, msPacket.getSymbol());

            if (schema.hasField(SECURITY_TYPE_FIELD_NAME))
                tuple.setField(SECURITY_TYPE_FIELD_NAME, msPacket.getSecurityType().value());

            if (schema.hasField(EXCHANGE_ID_FIELD_NAME))
                tuple.setField(EXCHANGE_ID_FIELD_NAME, msPacket.getExchangeId());
        } catch (TupleException e) {
            morningStarAdapter.getStatusPort().getLogger()
                    .warn("Failed to set a Data header fields for packet: " + GetIPFeedFactory.convertMsPacketToString(msPacket), e);
        }

        // All of the subsequent fields came through a datafeed
        int streamBaseFieldCount = 1;
        // streamBaseFieldCount counts only fields found in the schema, whether or not their
        // conversion succeeded; fields that are missing from the schema never advance it.
        for (MsField msField : msPacket.getFields()) {
            // Names are looked up by message type and field id together, so the same id can map to
            // different schema fields in different message types.
            String msFieldName = morningStarAdapter.getDictionary().getFieldName(msPacket.getMessageType().value(),
                    msField.getFieldId());
            if (!schema.hasField(msFieldName)) {
                // When the adapter is set to skip missing fields, unknown fields are dropped
                // without any log line.
                if (!morningStarAdapter.getSkipMissingField()) {
                    // For example, a field named Bid in a packet whose message type value is 5
                    // gives the key Bid-5.
                    String checkFieldNameAndType = msFieldName + "-" + msPacket.getMessageType().value();
                    if (!missingFields.contains(checkFieldNameAndType)) {
                        missingFields.add(checkFieldNameAndType);
                        morningStarAdapter.getStatusPort().getLogger()
                                .warn("Message {}field {} is not configured in schema {}, value: {}",
                                        new Object[] {
                                                (msPacket.getMessageType().value() == TapiDefTypes.TF_MSG_TYPE.TF_MSG_TYPE_STATIC
                                                        .value()) ? "static " : "", msFieldName, schema.getName(),
                                                        GetIPFeedFactory.convertMsFieldToString(msField) });
                    }
                }
            } else {
                // The catch is per field, so a conversion error such as a value too short for the
                // read drops only that field; the warning includes the whole packet.
                try {
                    // Get the StreamBase field data type
                    Schema.Field streamBaseField = schema.getField(msFieldName);

                    // Only STRING, INT, LONG and DOUBLE schema fields are filled; a field of any
                    // other data type is matched and counted but left unset.
                    if (streamBaseField.getDataType().equals(DataType.STRING)) {
                        String value = convertMsFieldToString(schemaName, msFieldName, msField);
                        // A null result means the value type had no conversion or the text did not
                        // parse, and the field is left unset instead of being set to null.
                        if (value != null)
                            tuple.setString(streamBaseField, value);
                    } else if (streamBaseField.getDataType().equals(DataType.INT)) {
                        // This path can log a one-time data-loss warning for the field, since most
                        // feed types are narrowed to 32 bits.
                        Integer value = convertMsFieldToInt(schemaName, msFieldName, msField);
                        if (value != null)
                            tuple.setInt(streamBaseField, value);
                    } else if (streamBaseField.getDataType().equals(DataType.LONG)) {
                        Long value = convertMsFieldToLong(schemaName, msFieldName, msField);
                        if (value != null)
                            tuple.setLong(streamBaseField, value);
                    } else if (streamBaseField.getDataType().equals(DataType.DOUBLE)) {
                        Double value = convertMsFieldToDouble(schemaName, msFieldName, msField);
                        if (value != null)
                            tuple.setDouble(streamBaseField, value);
                    }
                } catch (Exception e) {
                    morningStarAdapter.getStatusPort().getLogger()
                            .warn(Msg.format("Failed to set field {0} in schema {1}, value: {2}", new Object[] { msFieldName,
                                    schema.getName(), GetIPFeedFactory.convertMsPacketToString(msPacket) }), e);
                }

                // Stop once more fields than the schema holds have been matched
                if (streamBaseFieldCount++ > schema.getFieldCount())
                    break;
            }
        }

        // Header failures, missing fields and failed conversions are all logged rather than
        // thrown, so the caller always gets a tuple.
        return tuple;
    }

    /*
     * Convert a IP API MsField to a String. It will return null if the value
     * type is not supported.
     */
    public final String convertMsFieldToString(String schemaName, String streamBaseFieldName, MsField msField) {
        // Reads start at the beginning of the raw value bytes: 4 bytes for the 32-bit types and 8
        // for the 64-bit types. A value shorter than the read throws BufferUnderflowException,
        // which convertDataMessageFields catches as a field failure.
        ByteBuffer buffer = ByteBuffer.wrap(msField.getValue());
        // ByteBuffer.wrap starts out big-endian, so the feed's byte order must be set before any
        // get call or the numbers read back in the wrong order.
        buffer.order(IPFeedPacket.BYTE_ORDER);

        // buffer.array() is the same value array that was wrapped, so the trace line shows the raw
        // field bytes.
        if (morningStarAdapter.getStatusPort().getLogger().isTraceEnabled())
            morningStarAdapter
                    .getStatusPort()
                    .getLogger()
                    .trace(String.format(
                            "Converting MsField To String, Byte Array: %s Data Type: %s Feed: %s Field: %s", Arrays
                            .toString(buffer.array()), msField.getValueType(), schemaName, streamBaseFieldName));

        // Every numeric type is printed with the Java toString of the converter's result type. For
        // example, a LONG value of 12 gives "12", while the same number as JULIAN, SNAPPER_TIME or
        // U64 gives "12.0" because those go through Double.toString.
        switch (msField.getValueType()) {
        case TF_VAL_TYPE_LONG:
            return Integer.toString(GetIPFeedFactory.convertValueToInt(buffer.getInt()));
        case TF_VAL_TYPE_ULONG:
            return Long.toString(GetIPFeedFactory.convertValueToUnsignedInt(buffer.getInt()));
        case TF_VAL_TYPE_FRAC:
            return Double.toString(GetIPFeedFactory.convertFracToDouble(buffer.getInt()));
        case TF_VAL_TYPE_LFRAC:
            return Double.toString(GetIPFeedFactory.convertLongFracToDouble(buffer.getLong()));
        case TF_VAL_TYPE_I64:
            return Long.toString(GetIPFeedFactory.convertValueToLong(buffer.getLong()));
        case TF_VAL_TYPE_U64:
            // The unsigned 64-bit converter returns a double, so values beyond 2^53 lose their low
            // digits in the text.
            return Double.toString(GetIPFeedFactory.convertValueToUnsignedLong(buffer.getLong()));
        case TF_VAL_TYPE_DOUBLE:
            return Double.toString(GetIPFeedFactory.convertValueToDouble(buffer.getDouble()));
        case TF_VAL_TYPE_LPSTR:
        // For string types the 4 value bytes are an offset into the whole packet buffer, not the
        // text itself; the text is read from that offset in the packet's backing array.
        case TF_VAL_TYPE_LONG_STRING: {
            int offset = GetIPFeedFactory.convertValueToInt(buffer.getInt());
            return GetIPFeedFactory.convertBytesToString(msField.getBuffer().array(), offset);
        }
        case TF_VAL_TYPE_JULIAN:
            return Double.toString(GetIPFeedFactory.convertValueToUnsignedInt(buffer.getInt()));
        case TF_VAL_TYPE_SNAPPER_TIME:
            return Double.toString(GetIPFeedFactory.convertValueToUnsignedLong(buffer.getLong()));
        // Binary values are turned into text only here; the int, long and double converters return
        // null for them through their default case.
        case TF_VAL_TYPE_BINARY: {
            int offsetHex = GetIPFeedFactory.convertValueToInt(buffer.getInt());
            return GetIPFeedFactory.convertBytesToHexString(msField.getBuffer().array(), offsetHex);
        }
        // Undefined or unknown value types give null, and convertDataMessageFields then leaves the
        // field unset.
        default:
            return null;
        }
    }

    /*
     * Convert a IP API MsField to a Int. It will return null if the value
     * type is not supported or a string value is not a valid Int.
     */
    public final Integer convertMsFieldToInt(String schemaName, String streamBaseFieldName, MsField msField) {
        // Narrows each feed type to a 32-bit int with Java casts. A cast from long keeps the low
        // 32 bits, and a cast from double truncates toward zero and clamps to the int range.
        ByteBuffer buffer = ByteBuffer.wrap(msField.getValue());
        buffer.order(IPFeedPacket.BYTE_ORDER);

        if (morningStarAdapter.getStatusPort().getLogger().isTraceEnabled())
            morningStarAdapter
                    .getStatusPort()
                    .getLogger()
                    .trace(String.format("Converting MsField To Int, Byte Array: %s Data Type: %s Feed: %s Field: %s", Arrays
                            .toString(buffer.array()), msField.getValueType(), schemaName, streamBaseFieldName));

        switch (msField.getValueType()) {
        // The signed 32-bit type is the only numeric type that fits exactly, so it is the only
        // numeric case with no data-loss warning.
        case TF_VAL_TYPE_LONG:
            return GetIPFeedFactory.convertValueToInt(buffer.getInt());
        case TF_VAL_TYPE_ULONG:
            warnDataTypeLoss(schemaName, streamBaseFieldName, msField, Long.class, Integer.class);
            // For example, an unsigned value of 3000000000 is held as a long and becomes
            // -1294967296 after the cast.
            return (int) GetIPFeedFactory.convertValueToUnsignedInt(buffer.getInt());
        case TF_VAL_TYPE_FRAC:
            warnDataTypeLoss(schemaName, streamBaseFieldName, msField, Double.class, Integer.class);
            // For example, 12.75 becomes 12 and -12.75 becomes -12.
            return (int) GetIPFeedFactory.convertFracToDouble(buffer.getInt());
        case TF_VAL_TYPE_LFRAC:
            warnDataTypeLoss(schemaName, streamBaseFieldName, msField, Double.class, Integer.class);
            return (int) GetIPFeedFactory.convertLongFracToDouble(buffer.getLong());
        case TF_VAL_TYPE_I64:
            warnDataTypeLoss(schemaName, streamBaseFieldName, msField, Long.class, Integer.class);
            return (int) GetIPFeedFactory.convertValueToLong(buffer.getLong());
        case TF_VAL_TYPE_U64:
            warnDataTypeLoss(schemaName, streamBaseFieldName, msField, Double.class, Integer.class);
            return (int) GetIPFeedFactory.convertValueToUnsignedLong(buffer.getLong());
        case TF_VAL_TYPE_DOUBLE:
            warnDataTypeLoss(schemaName, streamBaseFieldName, msField, Double.class, Integer.class);
            return (int) GetIPFeedFactory.convertValueToDouble(buffer.getDouble());
        // Text values are parsed with Integer.parseInt, which rejects decimals and surrounding
        // spaces, so "12.5" or " 12" gives null and no warning is logged.
        case TF_VAL_TYPE_LPSTR:
        case TF_VAL_TYPE_LONG_STRING: {
            int offset = GetIPFeedFactory.convertValueToInt(buffer.getInt());
            String value = GetIPFeedFactory.convertBytesToString(msField.getBuffer().array(), offset);
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        case TF_VAL_TYPE_JULIAN:
            warnDataTypeLoss(schemaName, streamBaseFieldName, msField, Long.class, Integer.class);
            return (int) GetIPFeedFactory.convertValueToUnsignedInt(buffer.getInt());
        case TF_VAL_TYPE_SNAPPER_TIME:
            warnDataTypeLoss(schemaName, streamBaseFieldName, msField, Double.class, Integer.class);
            return (int) GetIPFeedFactory.convertValueToUnsignedLong(buffer.getLong());
        // BINARY and undefined types give null, so an INT schema field fed binary data stays
        // unset.
        default:
            return null;
        }
    }

    /*
     * Convert a IP API MsField to a Long. It will return null if the value
     * type is not supported or a string value is not a valid Long.
     */
    public final Long convertMsFieldToLong(String schemaName, String streamBaseFieldName, MsField msField) {
        // Unlike the int converter, no data-loss warning is logged here, although fraction, double
        // and U64 values are still truncated by the cast, e.g. 12.75 becomes 12.
        ByteBuffer buffer = ByteBuffer.wrap(msField.getValue());
        buffer.order(IPFeedPacket.BYTE_ORDER);

        if (morningStarAdapter.getStatusPort().getLogger().isTraceEnabled())
            morningStarAdapter.getStatusPort().getLogger().trace(String

                    .format("Converting MsField To Long, Byte Array: %s Data Type: %s Feed: %s Field: %s", Arrays
                            .toString(buffer.array()), msField.getValueType(), schemaName, streamBaseFieldName));

        switch (msField.getValueType()) {
        case TF_VAL_TYPE_LONG:
            return (long) GetIPFeedFactory.convertValueToInt(buffer.getInt());
        case TF_VAL_TYPE_ULONG:
            // The unsigned 32-bit value always fits in a long, so it is returned exactly.
            return GetIPFeedFactory.convertValueToUnsignedInt(buffer.getInt());
        case TF_VAL_TYPE_FRAC:
            return (long) GetIPFeedFactory.convertFracToDouble(buffer.getInt());
        case TF_VAL_TYPE_LFRAC:
            return (long) GetIPFeedFactory.convertLongFracToDouble(buffer.getLong());
        case TF_VAL_TYPE_I64:
            return GetIPFeedFactory.convertValueToLong(buffer.getLong());
        case TF_VAL_TYPE_U64:
            return (long) GetIPFeedFactory.convertValueToUnsignedLong(buffer.getLong());
        case TF_VAL_TYPE_DOUBLE:
            return (long) GetIPFeedFactory.convertValueToDouble(buffer.getDouble());
        case TF_VAL_TYPE_LPSTR:
        case TF_VAL_TYPE_LONG_STRING: {
            int offset = GetIPFeedFactory.convertValueToInt(buffer.getInt());
            String value = GetIPFeedFactory.convertBytesToString(msField.getBuffer().array(), offset);
            try {
                // Long.parseLong also rejects decimals and spaces; a string that fails to parse
                // gives null.
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        case TF_VAL_TYPE_JULIAN:
            // JULIAN uses the same unsigned 32-bit read as ULONG and is returned unchanged as a
            // long.
            return GetIPFeedFactory.convertValueToUnsignedInt(buffer.getInt());
        case TF_VAL_TYPE_SNAPPER_TIME:
            return (long) GetIPFeedFactory.convertValueToUnsignedLong(buffer.getLong());
        default:
            return null;
        }
    }

    /*
     * Convert a IP API MsField to a Double. It will return null if the value
     * type is not supported or a string value is not a valid Double.
     */
    public final Double convertMsFieldToDouble(String schemaName, String streamBaseFieldName, MsField msField) {
        // Widens every numeric type to a double without any warning; 32-bit values are exact,
        // while 64-bit integers above 2^53 are rounded to the nearest double.
        ByteBuffer buffer = ByteBuffer.wrap(msField.getValue());
        buffer.order(IPFeedPacket.BYTE_ORDER);

        if (morningStarAdapter.getStatusPort().getLogger().isTraceEnabled())
            morningStarAdapter
                    .getStatusPort()
                    .getLogger()
                    .trace(String.format("Converting MsField To Double, Byte Array: %s Data Type: %s Feed: %s Field: %s", Arrays
                            .toString(buffer.array()), msField.getValueType(), schemaName, streamBaseFieldName));

        switch (msField.getValueType()) {
        case TF_VAL_TYPE_LONG:
            return (double) GetIPFeedFactory.convertValueToInt(buffer.getInt());
        case TF_VAL_TYPE_ULONG:
            return (double) GetIPFeedFactory.convertValueToUnsignedInt(buffer.getInt());
        case TF_VAL_TYPE_FRAC:
            return GetIPFeedFactory.convertFracToDouble(buffer.getInt());
        case TF_VAL_TYPE_LFRAC:
            return GetIPFeedFactory.convertLongFracToDouble(buffer.getLong());
        case TF_VAL_TYPE_I64:
            return (double) GetIPFeedFactory.convertValueToLong(buffer.getLong());
        case TF_VAL_TYPE_U64:
            return GetIPFeedFactory.convertValueToUnsignedLong(buffer.getLong());
        case TF_VAL_TYPE_DOUBLE:
            return GetIPFeedFactory.convertValueToDouble(buffer.getDouble());
        case TF_VAL_TYPE_LPSTR:
        case TF_VAL_TYPE_LONG_STRING: {
            int offset = GetIPFeedFactory.convertValueToInt(buffer.getInt());
            String value = GetIPFeedFactory.convertBytesToString(msField.getBuffer().array(), offset);
            try {
                // Double.parseDouble trims leading and trailing whitespace, so " 12" parses here
                // even though the int and long converters return null for it.
                return Double.parseDouble(value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        case TF_VAL_TYPE_JULIAN:
            return (double) GetIPFeedFactory.convertValueToUnsignedInt(buffer.getInt());
        case TF_VAL_TYPE_SNAPPER_TIME:
            // SNAPPER_TIME uses the same unsigned 64-bit read as U64 and is returned without a
            // cast.
            return GetIPFeedFactory.convertValueToUnsignedLong(buffer.getLong());
        default:
            return null;
        }
    }

    /**
     * Keys are the schema name followed directly by the field name, e.g. "Quote" and "Bid" give
     * "QuoteBid". Only the int converter adds entries, and they are never removed.
     */
    private Set<String> dataTypeLossWarnings = new HashSet<String>();

    /*
     * Warn about possible data loss, if the warning has not been displayed yet
     */
    private void warnDataTypeLoss(String schemaName, String streamBaseFieldName, MsField msField, Class<?> expected,
            Class<?> actual) {
        // Only the first narrowing of each schema and field pair is logged; later conversions of
        // that field still narrow but stay silent. expected is the type the feed value carried and
        // actual is the narrower type it became.
        if (!dataTypeLossWarnings.contains(schemaName + streamBaseFieldName)) {
            dataTypeLossWarnings.add(schemaName + streamBaseFieldName);
            morningStarAdapter
                    .getStatusPort()
                    .getLogger()
                    .warn("Possible data loss for field '{}' in the '{}' schema, expected data type '{}' but converted to data type '{}'",
                            new Object[] { streamBaseFieldName, schemaName, expected.getCanonicalName(),
                                    actual.getCanonicalName() });
        }
    }
}
