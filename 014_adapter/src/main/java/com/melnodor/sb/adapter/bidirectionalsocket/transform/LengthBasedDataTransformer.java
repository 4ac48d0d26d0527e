/*
 * Converts between raw socket bytes and tuples. Each record is framed either by a fixed size or by
 * a length header. On every call, toTuple and fromTuple check the FixedLength setting to choose
 * the fixed or variable path. Every framing parameter is re-read from the settings map through the
 * getters, which fall back to the string defaults registered in the constructor. The reader
 * consumes bytes only once a whole frame is present, and otherwise returns null so the caller can
 * retry with more data. It fills and returns the reused cachedTuple, while bytesToDiscard carries
 * the skipping of an oversized frame across calls until init clears it.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.transform;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.util.Util;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * A transformer that attempts to read or write data which has a "length" field associated with it.
 * <p/>
 * When reading and writing a byte stream, it is common to see a length field indicating how much
 * data is expected to follow before the next field in the stream. This transformer assumes the
 * data contains a length field, unless the FixedLength property is set, in which case it reads
 * and writes information with fixed length records. A length field can be at any offset and have
 * a length of 1, 2, 3, 4 or 8 bytes. A length field length of 3 is read or written most significant
 * byte first. When reading, the length field is assumed to hold the length of the data following it;
 * the ReadLengthAdjustment setting can be used to correct the value read.
 * <p/>
 * For fixed length record processing, data shorter than the fixed length is padded with the
 * configured FixedLengthPadByte.
 * <p/>
 * By default, this class expects to work against a schema containing a String or BLOB field
 * named 'Data' for sending and reading accordingly. The field name can be changed for either case
 * using the DataFieldName parameter.
 * <p/>
 * The DataFieldName setting can be set to the name of any String or BLOB field from an incoming or outgoing schema.
 * The ReadLengthFieldName can be set to the name of an INT field from an outgoing schema, but is only used by "reader"
 * data converters.
 */
public class LengthBasedDataTransformer extends BaseDataTransformer {
    public static final String DATA_FIELD_NAME_PROPERTY_NAME = "DataFieldName";
    public static final String READ_LENGTH_FIELD_NAME_PROPERTY_NAME = "ReadLengthFieldName";
    public static final String FIXED_LENGTH_PROPERTY_NAME = "FixedLength";
    public static final String FIXED_LENGTH_PAD_BYTE_PROPERTY_NAME = "FixedLengthPadByte";
    public static final String READ_MAX_LENGTH_PROPERTY_NAME = "ReadMaxLength";
    public static final String READ_LENGTH_FIELD_OFFSET_PROPERTY_NAME = "ReadLengthFieldOffset";
    public static final String LENGTH_FIELD_LENGTH_PROPERTY_NAME = "LengthFieldLength";
    public static final String READ_LENGTH_ADJUSTMENT_PROPERTY_NAME = "ReadLengthAdjustment";
    public static final String READ_INITIAL_BYTES_TO_STRIP_PROPERTY_NAME = "ReadInitialBytesToStrip";
    public static final String WRITE_LENGTH_INCLUDES_LENGTH_FIELD_LENGTH = "WriteLengthIncludesLengthFieldLength";
    /**
     * Defaults are kept as strings and parsed by the getters. A FixedLength of 0 selects
     * length-header mode, and a ReadMaxLength of Integer.MAX_VALUE puts no practical cap on
     * frames. Because ReadInitialBytesToStrip defaults to 4, the same as LengthFieldLength, the
     * default 4-byte header at offset 0 is removed from the data handed to the tuple.
     */
    private static final String DEFAULT_DATA_FIELD_NAME = "Data";
    private static final String DEFAULT_READ_LENGTH_FIELD_NAME = "ReadLength";
    private static final String DEFAULT_FIXED_LENGTH_PROPERTY_NAME = "0";
    private static final String DEFAULT_FIXED_LENGTH_PAD_BYTE_PROPERTY_NAME = "0";
    private static final String DEFAULT_READ_MAX_LENGTH = Integer.toString(Integer.MAX_VALUE);
    private static final String DEFAULT_READ_LENGTH_FIELD_OFFSET = "0";
    private static final String DEFAULT_LENGTH_FIELD_LENGTH = "4";
    private static final String DEFAULT_READ_LENGTH_ADJUSTMENT = "0";
    private static final String DEFAULT_READ_INITIAL_BYTES_TO_STRIP = "4";
    private static final String DEFAULT_WRITE_LENGTH_INCLUDES_LENGTH_FIELD_LENGTH = "false";

    // bytes of an oversized record that are still to be skipped in following reads
    private long bytesToDiscard = 0;

    /**
     * Registers each setting name in the inherited validProperties set and its string default in
     * the defaults map, which intSettingOrDefault and every getter fall back to.
     */
    public LengthBasedDataTransformer() {
        super();
        validProperties.add(DATA_FIELD_NAME_PROPERTY_NAME);
        validProperties.add(READ_LENGTH_FIELD_NAME_PROPERTY_NAME);
        validProperties.add(FIXED_LENGTH_PROPERTY_NAME);
        validProperties.add(FIXED_LENGTH_PAD_BYTE_PROPERTY_NAME);
        validProperties.add(READ_MAX_LENGTH_PROPERTY_NAME);
        validProperties.add(READ_LENGTH_FIELD_OFFSET_PROPERTY_NAME);
        validProperties.add(LENGTH_FIELD_LENGTH_PROPERTY_NAME);
        validProperties.add(READ_LENGTH_ADJUSTMENT_PROPERTY_NAME);
        validProperties.add(READ_INITIAL_BYTES_TO_STRIP_PROPERTY_NAME);
        validProperties.add(WRITE_LENGTH_INCLUDES_LENGTH_FIELD_LENGTH);

        defaults.put(DATA_FIELD_NAME_PROPERTY_NAME, DEFAULT_DATA_FIELD_NAME);
        defaults.put(READ_LENGTH_FIELD_NAME_PROPERTY_NAME, DEFAULT_READ_LENGTH_FIELD_NAME);
        defaults.put(FIXED_LENGTH_PROPERTY_NAME, DEFAULT_FIXED_LENGTH_PROPERTY_NAME);
        defaults.put(FIXED_LENGTH_PAD_BYTE_PROPERTY_NAME, DEFAULT_FIXED_LENGTH_PAD_BYTE_PROPERTY_NAME);
        defaults.put(READ_MAX_LENGTH_PROPERTY_NAME, DEFAULT_READ_MAX_LENGTH);
        defaults.put(READ_LENGTH_FIELD_OFFSET_PROPERTY_NAME, DEFAULT_READ_LENGTH_FIELD_OFFSET);
        defaults.put(LENGTH_FIELD_LENGTH_PROPERTY_NAME, DEFAULT_LENGTH_FIELD_LENGTH);
        defaults.put(READ_LENGTH_ADJUSTMENT_PROPERTY_NAME, DEFAULT_READ_LENGTH_ADJUSTMENT);
        defaults.put(READ_INITIAL_BYTES_TO_STRIP_PROPERTY_NAME, DEFAULT_READ_INITIAL_BYTES_TO_STRIP);
        defaults.put(WRITE_LENGTH_INCLUDES_LENGTH_FIELD_LENGTH, DEFAULT_WRITE_LENGTH_INCLUDES_LENGTH_FIELD_LENGTH);
    }

    @Override
    public void init(Map<String, String> settings, Logger logger, String host, int port, String socketIdentifier, boolean isReader) {
        super.init(settings, logger, host, port, socketIdentifier, isReader);
        // Clears any pending skip so a partial oversized frame from an earlier connection does not
        // swallow the start of new data.
        bytesToDiscard = 0;
    }

    /**
     * Returns false for both null and non-numeric input, because Integer.parseInt throws
     * NumberFormatException in either case. Callers parse the value a second time once this
     * returns true.
     */
    boolean tryParseInt(String value) {
        try {
            Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Parses the value as hexadecimal into a signed byte, so only -80 through 7F are accepted. For
     * example, "20" gives 32, while "FF" is rejected as out of range.
     */
    boolean tryParseByte(String value) {
        try {
            Byte.parseByte(value, 16);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Uses the user's value when it parses as an int and otherwise the registered default, so the
     * cross-field check below still works when a setting is absent or malformed.
     */
    private int intSettingOrDefault(Map<String, String> values, String name) {
        String value = values.get(name);
        return tryParseInt(value) ? Integer.parseInt(value) : Integer.parseInt(defaults.get(name));
    }

    /**
     * Collects human-readable problems on top of those found by the base class. The schema is the
     * outgoing one for readers and the incoming one for writers. Checks on the length header apply
     * only when FixedLength is not a positive integer, and the pad byte is checked only for
     * fixed-length writers.
     */
    @Override
    public Set<String> validateSettings(Map<String, String> settings, Schema schema, boolean isReader) {
        Set<String> exceptions = super.validateSettings(settings, schema, isReader);
        // The base class is consulted first, but a null settings map short-circuits to null rather
        // than an empty set.
        if (settings == null) {
            return null;
        }
        // DataFieldName must be present, non-empty and name a BLOB or String field, the only two
        // types the read and write paths fill or consume.
        if (settings.containsKey(DATA_FIELD_NAME_PROPERTY_NAME)) {
            if (Util.isEmpty(settings.get(DATA_FIELD_NAME_PROPERTY_NAME))) {
                exceptions.add(String.format("The setting '%s' must have a value", DATA_FIELD_NAME_PROPERTY_NAME));
            } else {
                try {
                    if (!schema.hasField(settings.get(DATA_FIELD_NAME_PROPERTY_NAME))
                            || (!schema.getField(settings.get(DATA_FIELD_NAME_PROPERTY_NAME)).getCompleteDataType().equals(CompleteDataType.forBlob())
                            && !schema.getField(settings.get(DATA_FIELD_NAME_PROPERTY_NAME)).getCompleteDataType().equals(CompleteDataType.forString()))) {
                        exceptions.add(String.format("The current %s schema does not contain the required field '%s' of type BLOB or String", isReader ? "outgoing" : "incoming", settings.get(DATA_FIELD_NAME_PROPERTY_NAME)));
                    }
                } catch (TupleException e) {
                    exceptions.add(String.format("Error checking setting '%s' data type", DATA_FIELD_NAME_PROPERTY_NAME));
                }
            }
        } else {
            exceptions.add(String.format("This data transformer must have a setting called '%s'", DATA_FIELD_NAME_PROPERTY_NAME));
        }

        // A FixedLength that is not an integer is reported, and the setting then counts as
        // variable mode, so the length-header checks below still run.
        boolean isFixedLength = false;
        if (settings.containsKey(FIXED_LENGTH_PROPERTY_NAME)) {
            if (tryParseInt(settings.get(FIXED_LENGTH_PROPERTY_NAME))) {
                int value = Integer.parseInt(settings.get(FIXED_LENGTH_PROPERTY_NAME));
                isFixedLength = value > 0;
            } else {
                exceptions.add(String.format("The setting '%s' must have a valid integer value", FIXED_LENGTH_PROPERTY_NAME));
            }
        }

        if (isFixedLength == false) {
            if (settings.containsKey(LENGTH_FIELD_LENGTH_PROPERTY_NAME)) {
                if (tryParseInt(settings.get(LENGTH_FIELD_LENGTH_PROPERTY_NAME))) {
                    int value = Integer.parseInt(settings.get(LENGTH_FIELD_LENGTH_PROPERTY_NAME));
                    // These sizes are exactly the cases handled by the switches in toTupleVariable
                    // and writeSize.
                    if (!(value == 1 || value == 2 || value == 3 || value == 4 || value == 8)) {
                        exceptions.add(String.format("The setting '%s' must be must be either 1, 2, 3, 4, or 8", LENGTH_FIELD_LENGTH_PROPERTY_NAME));
                    }
                } else {
                    exceptions.add(String.format("The setting '%s' must have a valid integer value", LENGTH_FIELD_LENGTH_PROPERTY_NAME));
                }
            }

            // Readers need an INT field for the raw length because toTupleVariable sets it on
            // every tuple it builds.
            if (isReader) {
                if (settings.containsKey(READ_LENGTH_FIELD_NAME_PROPERTY_NAME)) {
                    if (Util.isEmpty(settings.get(READ_LENGTH_FIELD_NAME_PROPERTY_NAME))) {
                        exceptions.add(String.format("The setting '%s' must have a value", READ_LENGTH_FIELD_NAME_PROPERTY_NAME));
                    } else {
                        try {
                            if (!schema.hasField(settings.get(READ_LENGTH_FIELD_NAME_PROPERTY_NAME))
                                    || !schema.getField(settings.get(READ_LENGTH_FIELD_NAME_PROPERTY_NAME)).getCompleteDataType().equals(CompleteDataType.forInt())) {
                                exceptions.add(String.format("The current %s schema does not contain the required field '%s' of type INT", isReader ? "outgoing" : "incoming", settings.get(READ_LENGTH_FIELD_NAME_PROPERTY_NAME)));
                            }
                        } catch (TupleException e) {
                            exceptions.add(String.format("Error checking setting '%s' data type", READ_LENGTH_FIELD_NAME_PROPERTY_NAME));
                        }
                    }
                } else {
                    exceptions.add(String.format("This data transformer must have a setting called '%s'", READ_LENGTH_FIELD_NAME_PROPERTY_NAME));
                }


                // Zero passes these checks. Only negative values are rejected for the offset, the
                // strip count and the maximum length.
                if (settings.containsKey(READ_LENGTH_FIELD_OFFSET_PROPERTY_NAME)) {
                    if (tryParseInt(settings.get(READ_LENGTH_FIELD_OFFSET_PROPERTY_NAME))) {
                        if (Integer.parseInt(settings.get(READ_LENGTH_FIELD_OFFSET_PROPERTY_NAME)) < 0) {
                            exceptions.add(String.format("The setting '%s' must be a positive integer value", READ_LENGTH_FIELD_OFFSET_PROPERTY_NAME));
                        }
                    } else {
                        exceptions.add(String.format("The setting '%s' must have a valid integer value", READ_LENGTH_FIELD_OFFSET_PROPERTY_NAME));
                    }
                }
                if (settings.containsKey(READ_INITIAL_BYTES_TO_STRIP_PROPERTY_NAME)) {
                    if (tryParseInt(settings.get(READ_INITIAL_BYTES_TO_STRIP_PROPERTY_NAME))) {
                        if (Integer.parseInt(settings.get(READ_INITIAL_BYTES_TO_STRIP_PROPERTY_NAME)) < 0) {
                            exceptions.add(String.format("The setting '%s' must be a positive integer value", READ_INITIAL_BYTES_TO_STRIP_PROPERTY_NAME));
                        }
                    } else {
                        exceptions.add(String.format("The setting '%s' must have a valid integer value", READ_INITIAL_BYTES_TO_STRIP_PROPERTY_NAME));
                    }
                }
                if (settings.containsKey(READ_MAX_LENGTH_PROPERTY_NAME)) {
                    if (tryParseInt(settings.get(READ_MAX_LENGTH_PROPERTY_NAME))) {
                        if (Integer.parseInt(settings.get(READ_MAX_LENGTH_PROPERTY_NAME)) < 0) {
                            exceptions.add(String.format("The setting '%s' must be a positive integer value", READ_MAX_LENGTH_PROPERTY_NAME));
                        }
                    } else {
                        exceptions.add(String.format("The setting '%s' must have a valid integer value", READ_MAX_LENGTH_PROPERTY_NAME));
                    }
                }
                // The header must fit within the maximum frame. For example, offset 2, header
                // length 4 and max 5 give 2 > 5 - 4, so the combination is reported. With the
                // default max of Integer.MAX_VALUE any reasonable offset passes.
                if (intSettingOrDefault(settings, READ_LENGTH_FIELD_OFFSET_PROPERTY_NAME) > (intSettingOrDefault(settings, READ_MAX_LENGTH_PROPERTY_NAME) - intSettingOrDefault(settings, LENGTH_FIELD_LENGTH_PROPERTY_NAME))) {
                    exceptions.add(String.format("%s must be equal to or greater than %s + %s", READ_MAX_LENGTH_PROPERTY_NAME, READ_LENGTH_FIELD_OFFSET_PROPERTY_NAME, LENGTH_FIELD_LENGTH_PROPERTY_NAME));
                }
            } else if (settings.containsKey(WRITE_LENGTH_INCLUDES_LENGTH_FIELD_LENGTH)) {
                // This is for writers only. The value must be exactly true or false, ignoring
                // case, because Boolean.parseBoolean in the getter would silently treat anything
                // else as false.
                if (!settings.get(WRITE_LENGTH_INCLUDES_LENGTH_FIELD_LENGTH).equalsIgnoreCase("true")
                        && !settings.get(WRITE_LENGTH_INCLUDES_LENGTH_FIELD_LENGTH).equalsIgnoreCase("false")) {
                    exceptions.add(String.format("The setting '%s' must have a valid boolean value", WRITE_LENGTH_INCLUDES_LENGTH_FIELD_LENGTH));
                }
            }
        } else if (!isReader) {
            // The pad byte only matters when a fixed-length writer has to fill a short record.
            if (settings.containsKey(FIXED_LENGTH_PAD_BYTE_PROPERTY_NAME)
                    && !tryParseByte(settings.get(FIXED_LENGTH_PAD_BYTE_PROPERTY_NAME))) {
                exceptions.add(String.format("The setting '%s' must have a valid byte value", FIXED_LENGTH_PAD_BYTE_PROPERTY_NAME));
            }
        }
        return exceptions;
    }

    /**
     * An empty configured value falls back to the default field name instead of being used as a
     * blank name.
     */
    public String getDataFieldName() {
        String fieldName = defaults.get(DATA_FIELD_NAME_PROPERTY_NAME);
        if (settings != null && settings.containsKey(DATA_FIELD_NAME_PROPERTY_NAME)
                && !Util.isEmpty(settings.get(DATA_FIELD_NAME_PROPERTY_NAME))) {
            fieldName = settings.get(DATA_FIELD_NAME_PROPERTY_NAME);
        }
        return fieldName;
    }

    public String getReadLengthFieldName() {
        String fieldName = defaults.get(READ_LENGTH_FIELD_NAME_PROPERTY_NAME);
        if (settings != null && settings.containsKey(READ_LENGTH_FIELD_NAME_PROPERTY_NAME)
                && !Util.isEmpty(settings.get(READ_LENGTH_FIELD_NAME_PROPERTY_NAME))) {
            fieldName = settings.get(READ_LENGTH_FIELD_NAME_PROPERTY_NAME);
        }
        return fieldName;
    }

    /**
     * Values of 0 or below leave the transformer in length-header mode, because toTuple and
     * fromTuple only test for a value greater than 0.
     */
    public int getFixedLength() {
        int maxLength = Integer.parseInt(defaults.get(FIXED_LENGTH_PROPERTY_NAME));
        if (settings != null && settings.containsKey(FIXED_LENGTH_PROPERTY_NAME) && tryParseInt(settings.get(FIXED_LENGTH_PROPERTY_NAME))) {
            maxLength = Integer.parseInt(settings.get(FIXED_LENGTH_PROPERTY_NAME));
        }
        return maxLength;
    }

    public byte getFixedLengthPadByte() {
        byte fixedLengthPadByte = Byte.parseByte(defaults.get(FIXED_LENGTH_PAD_BYTE_PROPERTY_NAME), 16);
        if (settings != null && settings.containsKey(FIXED_LENGTH_PAD_BYTE_PROPERTY_NAME) && tryParseByte(settings.get(FIXED_LENGTH_PAD_BYTE_PROPERTY_NAME))) {
            fixedLengthPadByte = Byte.parseByte(settings.get(FIXED_LENGTH_PAD_BYTE_PROPERTY_NAME), 16);
        }
        return fixedLengthPadByte;
    }

    /**
     * This is compared with adjustedSize, the whole frame including the bytes up to the end of the
     * length field, not with the payload alone.
     */
    public int getMaxLength() {
        int maxLength = Integer.parseInt(defaults.get(READ_MAX_LENGTH_PROPERTY_NAME));
        if (settings != null && settings.containsKey(READ_MAX_LENGTH_PROPERTY_NAME) && tryParseInt(settings.get(READ_MAX_LENGTH_PROPERTY_NAME))) {
            maxLength = Integer.parseInt(settings.get(READ_MAX_LENGTH_PROPERTY_NAME));
        }
        return maxLength;
    }

    /**
     * This is the number of bytes between the start of a frame and the first byte of its length
     * field. Bytes before the field are still part of the frame.
     */
    public int getLengthFieldOffset() {
        int lengthFieldOffset = Integer.parseInt(defaults.get(READ_LENGTH_FIELD_OFFSET_PROPERTY_NAME));
        if (settings != null && settings.containsKey(READ_LENGTH_FIELD_OFFSET_PROPERTY_NAME) && tryParseInt(settings.get(READ_LENGTH_FIELD_OFFSET_PROPERTY_NAME))) {
            lengthFieldOffset = Integer.parseInt(settings.get(READ_LENGTH_FIELD_OFFSET_PROPERTY_NAME));
        }
        return lengthFieldOffset;
    }

    public int getLengthFieldLength() {
        int lengthFieldLength = Integer.parseInt(defaults.get(LENGTH_FIELD_LENGTH_PROPERTY_NAME));
        if (settings != null && settings.containsKey(LENGTH_FIELD_LENGTH_PROPERTY_NAME) && tryParseInt(settings.get(LENGTH_FIELD_LENGTH_PROPERTY_NAME))) {
            lengthFieldLength = Integer.parseInt(settings.get(LENGTH_FIELD_LENGTH_PROPERTY_NAME));
        }
        return lengthFieldLength;
    }

    /**
     * Added to the decoded length. A negative value lets a header whose length already counts
     * itself or other bytes be read correctly, for example -4 for a 4-byte header that includes
     * its own size.
     */
    public int getLengthAdjustment() {
        int lengthAdjustment = Integer.parseInt(defaults.get(READ_LENGTH_ADJUSTMENT_PROPERTY_NAME));
        if (settings != null && settings.containsKey(READ_LENGTH_ADJUSTMENT_PROPERTY_NAME) && tryParseInt(settings.get(READ_LENGTH_ADJUSTMENT_PROPERTY_NAME))) {
            lengthAdjustment = Integer.parseInt(settings.get(READ_LENGTH_ADJUSTMENT_PROPERTY_NAME));
        }
        return lengthAdjustment;
    }

    /**
     * This is the number of leading frame bytes dropped before the data field is filled, usually
     * the header itself. A value larger than the frame causes the frame to be skipped with a
     * warning.
     */
    public int getInitialBytesToStrip() {
        int initialBytesToStrip = Integer.parseInt(defaults.get(READ_INITIAL_BYTES_TO_STRIP_PROPERTY_NAME));
        if (settings != null && settings.containsKey(READ_INITIAL_BYTES_TO_STRIP_PROPERTY_NAME) && tryParseInt(settings.get(READ_INITIAL_BYTES_TO_STRIP_PROPERTY_NAME))) {
            initialBytesToStrip = Integer.parseInt(settings.get(READ_INITIAL_BYTES_TO_STRIP_PROPERTY_NAME));
        }
        return initialBytesToStrip;
    }

    /**
     * Any configured value other than a case-insensitive true yields false, following
     * Boolean.parseBoolean.
     */
    public boolean getWriteLengthIncludesLengthFieldLength() {
        boolean writeLengthIncludesLengthFieldLength = Boolean.parseBoolean(defaults.get(WRITE_LENGTH_INCLUDES_LENGTH_FIELD_LENGTH));
        if (settings != null && settings.containsKey(WRITE_LENGTH_INCLUDES_LENGTH_FIELD_LENGTH)) {
            writeLengthIncludesLengthFieldLength = Boolean.parseBoolean(settings.get(WRITE_LENGTH_INCLUDES_LENGTH_FIELD_LENGTH));
        }
        return writeLengthIncludesLengthFieldLength;
    }

    /**
     * Returns null both when more bytes are needed and when an exception is logged, so callers
     * cannot tell the two apart from the return value.
     */
    @Override
    public Tuple toTuple(ByteBuffer readBuffer, Schema schema) {
        try {
            int fixedLength = getFixedLength();
            if (fixedLength > 0) {
                return toTupleFixed(readBuffer, schema, fixedLength);
            }
            return toTupleVariable(readBuffer, schema);
        } catch (Exception e) {
            logger.warn(String.format("Unable to transform ByteBuffer to tuple for client %s.", getClientString()), e);
            return null;
        }
    }

    /**
     * Returns exactly one record of fixedLength bytes per call. There is no header or discard
     * state in this path.
     */
    public Tuple toTupleFixed(ByteBuffer readBuffer, Schema schema, int fixedLength) throws Exception {
        if (!schema.hasField(getDataFieldName())) {
            logger.warn(String.format("Unable to transform data because the field name '%s' could not be found for client %s.", getDataFieldName(), getClientString()));
            return null;
        }
        // Leaves the position untouched until a full record has arrived, so a later call sees the
        // same bytes plus the new ones.
        if (readBuffer.limit() - readBuffer.position() < fixedLength) {
            return null;
        }

        // The same tuple object is returned from every call, so a caller must use its contents
        // before asking for the next record.
        if (cachedTuple == null) {
            cachedTuple = schema.createTuple();
        } else {
            cachedTuple.clear();
        }

        // The read-length field is optional here, unlike the variable path, and always receives
        // the configured fixed size.
        if (schema.hasField(getReadLengthFieldName())) {
            cachedTuple.setInt(getReadLengthFieldName(), fixedLength);
        }

        // Reads through readBuffer.array() with the current position as the index, so the buffer
        // must be array-backed. A data field that is neither BLOB nor String is left unset.
        if (cachedTuple.getSchema().getField(getDataFieldName()).getCompleteDataType().equals(CompleteDataType.forBlob())) {
            ByteArrayView blob = ByteArrayView.makeView(readBuffer.array(), readBuffer.position(), fixedLength);
            cachedTuple.setBlobBuffer(getDataFieldName(), blob);
        } else if (cachedTuple.getSchema().getField(getDataFieldName()).getCompleteDataType().equals(CompleteDataType.forString())) {
            String data = new String(readBuffer.array(), readBuffer.position(), fixedLength);
            cachedTuple.setString(getDataFieldName(), data);
        }
        // Consumes the record only after the field is filled.
        readBuffer.position(readBuffer.position() + fixedLength);
        return cachedTuple;
    }

    /**
     * Decodes one length-prefixed frame. A null return with no skip pending means too few bytes,
     * and the position is left where it was. A returned tuple whose data field is unset marks a
     * frame skipped because its header was bad or it was too large.
     */
    public Tuple toTupleVariable(ByteBuffer readBuffer, Schema schema) throws Exception {
        // Finishes skipping a previously rejected oversized frame first. If this buffer does not
        // hold the rest of it, the call returns null after consuming everything available.
        if (bytesToDiscard > 0) {
            int discard = (int) Math.min(bytesToDiscard, (long) (readBuffer.limit() - readBuffer.position()));
            readBuffer.position(readBuffer.position() + discard);
            bytesToDiscard -= discard;
            if (bytesToDiscard > 0) {
                return null;
            }
        }

        // Bytes needed from the frame start through the end of the length field. For example,
        // offset 2 with a 4-byte field gives 6.
        int lengthFieldEndOffset = getLengthFieldOffset() + getLengthFieldLength();

        if (!schema.hasField(getDataFieldName())) {
            logger.warn(String.format("Unable to transform data because the field name '%s' could not be found for client %s.", getDataFieldName(), getClientString()));
            return null;
        }

        // Waits until the whole length field is readable.
        if (readBuffer.limit() - readBuffer.position() < lengthFieldEndOffset) {
            return null;
        }

        final long size;
        // absolute index of the length field within the buffer
        int actualLengthFieldOffset = readBuffer.position() + getLengthFieldOffset();

        // Reads at an absolute index without moving the position. The 2-, 4- and 8-byte cases use
        // the buffer's current byte order.
        switch (getLengthFieldLength()) {
            case 1:
                size = (readBuffer.get(actualLengthFieldOffset) & 0xFF);
                break;
            case 2:
                size = (readBuffer.getShort(actualLengthFieldOffset) & 0xFFFF);
                break;
            case 3:
                // Always read most significant byte first, whatever the buffer order. For example,
                // bytes 01 02 03 give 0x010203, which is 66051.
                size = (readBuffer.get(actualLengthFieldOffset) & 0xFF) << 16
                        | (readBuffer.get(actualLengthFieldOffset + 1) & 0xFF) << 8
                        | (readBuffer.get(actualLengthFieldOffset + 2) & 0xFF) << 0;
                break;
            case 4:
                // A 4-byte or 8-byte length with its top bit set comes out negative and is handled
                // below.
                size = readBuffer.getInt(actualLengthFieldOffset);
                break;
            case 8:
                size = readBuffer.getLong(actualLengthFieldOffset);
                break;
            default:
                logger.error(String.format("Invalid length field length '%s' for client %s.", getDataFieldName(), getClientString()));
                return null;
        }

        // The tuple is built before the length is validated, so even skipped frames return a tuple
        // carrying the raw length.
        if (cachedTuple == null) {
            cachedTuple = schema.createTuple();
        } else {
            cachedTuple.clear();
        }

        // An 8-byte length is narrowed to int for this field only. The long value is still used
        // for framing below.
        cachedTuple.setInt(getReadLengthFieldName(), (int) size);

        // Only the header bytes are skipped, because a negative length gives no reliable frame
        // end.
        if (size < 0) {
            readBuffer.position(readBuffer.position() + lengthFieldEndOffset);
            logger.warn("Negative size value read: " + size);
            return cachedTuple;
        }
        // This turns the decoded length into the full frame size. With the defaults, a header of
        // 00 00 00 05 followed by "hello" gives 5 + 0 + 4 = 9 bytes.
        final long adjustedSize = size + (long) (getLengthAdjustment() + lengthFieldEndOffset);

        // This can only happen with a negative adjustment. Consuming just the header avoids moving
        // the position backwards.
        if (adjustedSize < lengthFieldEndOffset) {
            readBuffer.position(readBuffer.position() + lengthFieldEndOffset);
            logger.warn(String.format("Adjusted size (%s) is less than lengthFieldEndOffset (%s)", adjustedSize, lengthFieldEndOffset));
            return cachedTuple;
        }
        // The frame is dropped in full. For example, max 100, frame 250 and 80 bytes available
        // consume all 80 and leave bytesToDiscard at 170 for the next calls.
        if (adjustedSize > getMaxLength()) {
            logger.warn(String.format("Adjusted size (%s) is greater than max length (%s)", adjustedSize, getMaxLength()));
            long available = readBuffer.limit() - readBuffer.position();
            if (adjustedSize <= available) {
                readBuffer.position(readBuffer.position() + (int) adjustedSize);
            } else {
                readBuffer.position(readBuffer.limit());
                bytesToDiscard = adjustedSize - available;
            }
            return cachedTuple;
        }

        int sizeInt = (int) adjustedSize;
        // A complete frame must be buffered before anything is consumed, so a partial frame is
        // retried on the next call with the position unchanged.
        if (readBuffer.limit() - readBuffer.position() < sizeInt) {
            return null;
        }

        // The whole frame is consumed so parsing resumes at the next frame, and the data field
        // stays unset.
        if (getInitialBytesToStrip() > sizeInt) {
            logger.warn(String.format("Adjusted size (%s) is less than initialBytesToStrip (%s)", adjustedSize, getInitialBytesToStrip()));
            readBuffer.position(readBuffer.position() + sizeInt);
            return cachedTuple;
        }

        // With the defaults, the 4-byte header is skipped and 9 - 4 = 5 bytes, "hello", become the
        // data field.
        readBuffer.position(readBuffer.position() + getInitialBytesToStrip());
        sizeInt = sizeInt - getInitialBytesToStrip();
        if (cachedTuple.getSchema().getField(getDataFieldName()).getCompleteDataType().equals(CompleteDataType.forBlob())) {
            ByteArrayView blob = ByteArrayView.makeView(readBuffer.array(), readBuffer.position(), sizeInt);
            cachedTuple.setBlobBuffer(getDataFieldName(), blob);
        } else if (cachedTuple.getSchema().getField(getDataFieldName()).getCompleteDataType().equals(CompleteDataType.forString())) {
            String data = new String(readBuffer.array(), readBuffer.position(), sizeInt);
            cachedTuple.setString(getDataFieldName(), data);
        }
        // Moves to the next frame only after the data field has been filled.
        readBuffer.position(readBuffer.position() + sizeInt);
        return cachedTuple;
    }

    /**
     * Writes the header at the current position and always in front of the payload.
     * ReadLengthFieldOffset and ReadLengthAdjustment do not apply here. Values too large for the
     * header size are cut to their low-order bytes by the casts.
     */
    private void writeSize(ByteBuffer writeBuffer, int size) {
        // For example, a 5-byte payload with a 4-byte header writes 9 when this option is on.
        if (getWriteLengthIncludesLengthFieldLength()) {
            size = size + getLengthFieldLength();
        }
        switch (getLengthFieldLength()) {
            case 1:
                writeBuffer.put((byte) size);
                break;
            case 2:
                writeBuffer.putShort((short) size);
                break;
            case 3:
                // Writes most significant byte first to match the 3-byte read in toTupleVariable.
                // For example, 66051 is written as 01 02 03.
                writeBuffer.put((byte) (size >>> 16));
                writeBuffer.put((byte) (size >>> 8));
                writeBuffer.put((byte) (size >>> 0));
                break;
            case 4:
                writeBuffer.putInt(size);
                break;
            case 8:
                writeBuffer.putLong(size);
                break;
            default:
                logger.error(String.format("Invalid output length field length '%s' for client %s.", getDataFieldName(), getClientString()));
        }
    }

    /**
     * Chooses the fixed or length-header encoding per call. Any exception, such as a
     * BufferOverflowException when writeBuffer has too little room, is logged and reported as
     * false.
     */
    @Override
    public boolean fromTuple(Tuple tuple, ByteBuffer writeBuffer) {
        try {
            int fixedLength = getFixedLength();
            if (fixedLength > 0) {
                return fromTupleFixed(tuple, writeBuffer, fixedLength);

            }
            return fromTupleVariable(tuple, writeBuffer);
        } catch (Exception e) {
            logger.error(String.format("Unable to transform tuple to ByteBuffer for client %s.", getClientString()), e);
            return false;
        }
    }

    /**
     * Always writes exactly fixedLength bytes for a BLOB or String field. Shorter data is padded
     * with the pad byte and longer data is truncated. For example, with a length of 8, "abc"
     * becomes abc plus 5 pad bytes, while "abcdefghij" becomes "abcdefgh".
     */
    public boolean fromTupleFixed(Tuple tuple, ByteBuffer writeBuffer, int fixedLength) throws Exception {
        if (tuple.isNull(getDataFieldName())) {
            logger.warn(String.format("Unable to transform tuple to ByteBuffer for client %s.  Data field is null.", getClientString()));
            return false;
        }
        byte padByte = getFixedLengthPadByte();
        if (tuple.getSchema().getField(getDataFieldName()).getCompleteDataType().equals(CompleteDataType.forBlob())) {
            ByteArrayView blob = tuple.getBlobBuffer(getDataFieldName());
            if (blob.length() < fixedLength) {
                writeBuffer.put(blob.array(), blob.offset(), blob.length());
                int diff = fixedLength - blob.length();
                while (diff > 0) {
                    writeBuffer.put(padByte);
                    diff--;
                }
            } else {
                writeBuffer.put(blob.array(), blob.offset(), fixedLength);
            }
        } else if (tuple.getSchema().getField(getDataFieldName()).getCompleteDataType().equals(CompleteDataType.forString())) {
            String data = tuple.getString(getDataFieldName());
            // String.getBytes uses the platform default charset, as does the String constructor on
            // the read side, so both ends must agree on it.
            byte[] dataBytes = data.getBytes();
            if (dataBytes.length < fixedLength) {
                writeBuffer.put(dataBytes, 0, dataBytes.length);
                int diff = fixedLength - dataBytes.length;
                while (diff > 0) {
                    writeBuffer.put(padByte);
                    diff--;
                }
            } else {
                writeBuffer.put(dataBytes, 0, fixedLength);
            }
        }
        return true;
    }

    /**
     * Writes the length header from writeSize followed by the raw data bytes. A data field that is
     * neither BLOB nor String writes nothing but still returns true.
     */
    public boolean fromTupleVariable(Tuple tuple, ByteBuffer writeBuffer) throws Exception {
        if (tuple.isNull(getDataFieldName())) {
            logger.warn(String.format("Unable to transform tuple to ByteBuffer for client %s.  Data field is null.", getClientString()));
            return false;
        }
        if (tuple.getSchema().getField(getDataFieldName()).getCompleteDataType().equals(CompleteDataType.forBlob())) {
            ByteArrayView blob = tuple.getBlobBuffer(getDataFieldName());
            writeSize(writeBuffer, blob.length());
            writeBuffer.put(blob.array(), blob.offset(), blob.length());
        } else if (tuple.getSchema().getField(getDataFieldName()).getCompleteDataType().equals(CompleteDataType.forString())) {
            String data = tuple.getString(getDataFieldName());
            byte[] dataBytes = data.getBytes();
            writeSize(writeBuffer, dataBytes.length);
            writeBuffer.put(dataBytes);
        }
        return true;
    }

    /**
     * The display name is fixed and does not depend on which of the two modes is configured.
     */
    @Override
    public String getName() {
        return "Length Or Fixed Converter";
    }
}
