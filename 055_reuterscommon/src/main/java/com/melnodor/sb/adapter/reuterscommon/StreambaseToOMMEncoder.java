/*
 * Converts one StreamBase tuple field into one OMM field entry, choosing the conversion from the
 * field's StreamBase data type and the OMM type in the field's dictionary definition. A two-level
 * static table, keyed first by StreamBase type and then by OMM type, holds one converter per
 * supported pair; the table and the hint-to-exponent map are filled once in the static block and
 * only read afterwards. encodeOMMField looks up the converter, writes the field entry header, then
 * lets the converter write the value. The two isValid methods answer the same lookup in advance,
 * so callers can reject a schema before encoding. Enum conversions go through a caller-supplied
 * EnumHandler, and tuple-typed fields are flattened from sub-fields into REAL or date/time values.
 */
package com.melnodor.sb.adapter.reuterscommon;

import com.reuters.rfa.dictionary.FidDef;
import com.reuters.rfa.omm.OMMEncoder;
import com.reuters.rfa.omm.OMMTypes;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Has no instance state; every member is static, and the private maps are written only in the
 * static block below, so all callers see the same table.
 */
public class StreambaseToOMMEncoder {
    
    // This class does all necessary adapter <=> OMM datatype conversion. To
    // achieve this it encapsulates the SBToOMMEncoder interface below
    // and holds an internal map of classes implementing this interface with 
    // keys consisting of Streambase<->OMM datatype pairs.

    // Names of the date/time sub-fields of tuple fields
    public static final String YEAR_FIELD        = "year";
    public static final String MONTH_FIELD       = "month";
    public static final String DAY_FIELD         = "day";
    public static final String HOUR_FIELD        = "hour";
    public static final String MINUTE_FIELD      = "minute";
    public static final String SECOND_FIELD      = "second";
    public static final String MILLISECOND_FIELD = "millisecond";
    public static final String MICROSECOND_FIELD = "microsecond";
    public static final String NANOSECOND_FIELD  = "nanosecond";
    /**
     * Holds the nine sub-field names in order from the largest unit to the smallest; the tuple
     * TIME, DATE and DATETIME converters read the sub-fields through the individual constants
     * rather than through this list.
     */
    public static final List<String> TIME_FIELDS = new ArrayList<>(Arrays.asList(
            YEAR_FIELD, MONTH_FIELD, DAY_FIELD,
            HOUR_FIELD, MINUTE_FIELD, SECOND_FIELD,
            MILLISECOND_FIELD, MICROSECOND_FIELD, NANOSECOND_FIELD
            ));
    
    // public methods
    public static void encodeOMMField(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field f, FidDef fiddef, OMMEncoder enc) throws Exception {
        // The StreamBase side of the lookup key comes from the tuple schema.
        DataType sbType = f.getDataType();
        // The OMM side comes from the dictionary, so the target type is fixed by the FID
        // definition and not by the tuple value.
        short ommType = fiddef.getOMMType();
        
        // A null here means no OMM type at all is mapped for this StreamBase type.
        Map<Short, SBToOMMEncoder> sbToOMMEocoders = sbToOMMEncoderTable.get(sbType);
        if (sbToOMMEocoders == null){
            throw new Exception("StreamBase field '" + f.getName() + "' uses unsupported data type: '" + sbType.toString() + "'");
        }
        // A null here means the StreamBase type is known but not this pairing; for example a
        // DOUBLE field whose dictionary type is ENUM finds the double map, which has only FLOAT,
        // DOUBLE, REAL, REAL32 and REAL64, and throws.
        SBToOMMEncoder sbToOMMEncoder = sbToOMMEocoders.get(ommType);
        if (sbToOMMEncoder == null) {
            throw new Exception("StreamBase field '" + f.getName() + "' uses unsupported data type conversion: '" + sbType.toString() + "' -> " + OMMTypes.toString(ommType) + "'");
        }
        // The header is written only after both lookups succeed, so an unsupported pairing throws
        // before anything for this field reaches the encoder; if the converter itself throws next,
        // the header has already been written.
        enc.encodeFieldEntryInit(fiddef.getFieldId(), ommType);
        // Each converter writes exactly one value with a single encoder call, matching the header
        // just written.
        sbToOMMEncoder.encode(log, enumHandler, t, f, fiddef, enc);
    }
    
    /**
     * True when at least one OMM type is mapped for this StreamBase type.
     */
    public static boolean isValidStreamBaseDatatype(DataType dataType) {
        return sbToOMMEncoderTable.containsKey(dataType);
    }

    /**
     * The first test short-circuits, so get() is only called for a key that exists and containsKey
     * is never called on null; for example STRING with OMMTypes.REAL returns false because the
     * string map holds only RMTES_STRING, ASCII_STRING, UTF8_STRING and ENUM.
     */
    public static boolean isValidStreamBaseToOMMDatatypeConversion(DataType sbDataType, short ommType) {
        return isValidStreamBaseDatatype(sbDataType) && sbToOMMEncoderTable.get(sbDataType).containsKey(ommType);
    }
    
    // interfaces
    
    private interface SBToOMMEncoder {
        /**
         * Every implementation gets the full context even when unused: log is read only by the
         * LONG to UINT32 converter, and enumHandler only by the INT and STRING ENUM converters.
         */
        void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field f, FidDef fiddef, OMMEncoder enc) throws Exception;
    }
    
    /**
     * Supplied by the caller of encodeOMMField; a TupleException from either method is not caught
     * here and propagates out of encodeOMMField.
     */
    public interface EnumHandler {
        /**
         * Called for INT fields mapped to ENUM, before the value is written, so a rejected value
         * throws instead of being encoded.
         */
        void validateEnumValue(FidDef fidDef, int value) throws TupleException;
        /**
         * Called for STRING fields mapped to ENUM, turning the text into the enum number that is
         * then encoded.
         */
        int getEnumValue(FidDef fiddef, String value) throws TupleException;
    }
    
    // private fields
    private static Map<DataType, Map<Short, SBToOMMEncoder>> sbToOMMEncoderTable = new HashMap<>();
    /**
     * Maps a tuple hint to the exponent byte passed to the REAL encoders; it covers hints 0 to 14
     * as exponent 14 minus hint, and any other hint has no entry, which the tuple converters
     * report as an invalid hint. It is filled at the end of the static block, before any converter
     * can run.
     */
    private static Map<Integer, Byte> exponentMap;
    
    static {
        // BINARY
        Map<Short, SBToOMMEncoder> binaryEncoderMap = new HashMap<>();
        // Both BUFFER and OPAQUE write the bytes of the blob's view as they are, with no conversion.
        sbToOMMEncoderTable.put(DataType.BLOB, binaryEncoderMap);
            // BUFFER and OPAQUE differ only in the OMM type given to encodeFieldEntryInit; the
            // value call is the same.
            binaryEncoderMap.put(OMMTypes.BUFFER, new SBToOMMEncoder() {
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field f, FidDef fiddef, OMMEncoder enc) throws Exception {
                    byte[] bytes = t.getBlobBuffer(f).copyBytes();
                    enc.encodeBytes(bytes);
                }
            });
            binaryEncoderMap.put(OMMTypes.OPAQUE, new SBToOMMEncoder() {
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field f, FidDef fiddef, OMMEncoder enc) throws Exception {
                    byte[] bytes = t.getBlobBuffer(f).copyBytes();
                    enc.encodeBytes(bytes);
                }
            });
        // DOUBLES
        Map<Short, SBToOMMEncoder> doubleEncoderMap = new HashMap<>();
        // A DOUBLE field can go to five OMM types; which one is used is decided by the dictionary
        // type in encodeOMMField.
        sbToOMMEncoderTable.put(DataType.DOUBLE, doubleEncoderMap);
            // The narrowing cast keeps about seven significant digits, so 0.1 is sent as the
            // nearest float, and doubles beyond the float range become infinity.
            doubleEncoderMap.put(OMMTypes.FLOAT, new SBToOMMEncoder() {
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field f, FidDef fiddef, OMMEncoder enc) throws Exception {
                    float value = (float) t.getDouble(f);
                    enc.encodeFloat(value);
                }
            });
            doubleEncoderMap.put(OMMTypes.DOUBLE, new SBToOMMEncoder() {
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field f, FidDef fiddef, OMMEncoder enc) throws Exception {
                    double value = t.getDouble(f);
                    enc.encodeDouble(value);
                }
            });
            doubleEncoderMap.put(OMMTypes.REAL, new SBToOMMEncoder() {
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field f, FidDef fiddef, OMMEncoder enc) throws Exception {
                    // hint 10 is four decimals: the mantissa is the value times 10^4
                    long value = Math.round(t.getDouble(f) * 10000);
                    // Traced: 12.34567 times 10000 is about 123456.7, which rounds to the mantissa
                    // 123457, so the fifth decimal is rounded away; Math.round saturates at the
                    // long limits and turns NaN into 0, and those mantissas are sent as they are.
                    enc.encodeReal(value, (byte) 10);
                }
            });
            // The double is narrowed to float and passed with hint 10 with no scaling step, unlike
            // the REAL branch above.
            doubleEncoderMap.put(OMMTypes.REAL32, new SBToOMMEncoder() {
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field f, FidDef fiddef, OMMEncoder enc) throws Exception {
                    float value = (float) t.getDouble(f);
                    enc.encodeReal32(value, (byte) 10);
                }
            });
            // The double is passed unscaled with hint 10, again without the times 10^4 step of the
            // REAL branch.
            doubleEncoderMap.put(OMMTypes.REAL64, new SBToOMMEncoder() {
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field f, FidDef fiddef, OMMEncoder enc) throws Exception {
                    double value = t.getDouble(f);
                    enc.encodeReal64(value, (byte) 10);
                }
            });
        // INTS
        Map<Short, SBToOMMEncoder> intEncoderMap = new HashMap<>();
        // INT converters read the field either as long or as int depending on the encoder method
        // they call.
        sbToOMMEncoderTable.put(DataType.INT, intEncoderMap);
            intEncoderMap.put(OMMTypes.INT, new SBToOMMEncoder() {
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field f, FidDef fiddef, OMMEncoder enc) throws Exception {
                    long value = t.getLong(f);
                    enc.encodeInt(value);
                }
            });
            // No sign or range check is made here, unlike the LONG to UINT32 branch, so a negative
            // int is passed on as a negative long.
            intEncoderMap.put(OMMTypes.UINT, new SBToOMMEncoder() {
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field f, FidDef fiddef, OMMEncoder enc) throws Exception {
                    long value = t.getLong(f);
                    enc.encodeUInt(value);
                }
            });
            // Widening int to float is exact only up to 2^24 in magnitude; for example 16777217
            // becomes 16777216.
            intEncoderMap.put(OMMTypes.FLOAT, new SBToOMMEncoder() {
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field f, FidDef fiddef, OMMEncoder enc) throws Exception {
                    int value = t.getInt(f);
                    enc.encodeFloat(value);
                }
            });
            // Every int value fits exactly in a double, so nothing is lost here.
            intEncoderMap.put(OMMTypes.DOUBLE, new SBToOMMEncoder() {
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field f, FidDef fiddef, OMMEncoder enc) throws Exception {
                    int value = t.getInt(f);
                    enc.encodeDouble(value);
                }
            });
            // Hint byte 14 is the exponent that exponentMap gives for tuple hint 0, so an INT
            // value v is encoded like a REAL tuple holding v with hint 0, with the integer itself
            // as the mantissa.
            intEncoderMap.put(OMMTypes.REAL, new SBToOMMEncoder() {
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field f, FidDef fiddef, OMMEncoder enc) throws Exception {
                    long value = t.getLong(f);
                    enc.encodeReal(value, (byte) 14);
                }
            });
            // The check runs before encodeEnum, so a value the handler rejects throws without a
            // value being written, though after the entry header.
            intEncoderMap.put(OMMTypes.ENUM, new SBToOMMEncoder() {
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field f, FidDef fiddef, OMMEncoder enc) throws Exception {
                    int value = t.getInt(f);
                    enumHandler.validateEnumValue(fiddef, value);
                    enc.encodeEnum(value);
                }
            });
            // INT32 and UINT32 take the int as read; the 64-bit variants below widen it to long.
            intEncoderMap.put(OMMTypes.INT32, new SBToOMMEncoder() {
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field f, FidDef fiddef, OMMEncoder enc) throws Exception {
                    int value = t.getInt(f);
                    enc.encodeInt32(value);
                }
            });
            intEncoderMap.put(OMMTypes.UINT32, new SBToOMMEncoder() {
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field f, FidDef fiddef, OMMEncoder enc) throws Exception {
                    int value = t.getInt(f);
                    enc.encodeUInt32(value);
                }
            });
            // Widening to long keeps the full int range unchanged.
            intEncoderMap.put(OMMTypes.INT64, new SBToOMMEncoder() {
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field f, FidDef fiddef, OMMEncoder enc) throws Exception {
                    int value = t.getInt(f);
                    enc.encodeInt64(value);
                }
            });
            // A negative int sign-extends when widened, so -1 is passed as -1L.
            intEncoderMap.put(OMMTypes.UINT64, new SBToOMMEncoder() {
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field f, FidDef fiddef, OMMEncoder enc) throws Exception {
                    int value = t.getInt(f);
                    enc.encodeUInt64(value);
                }
            });                        
            // Same hint 14 as the INT to REAL branch: the int is passed with the exponent for hint
            // 0.
            intEncoderMap.put(OMMTypes.REAL32, new SBToOMMEncoder() {
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field f, FidDef fiddef, OMMEncoder enc) throws Exception {
                    int value = t.getInt(f);
                    enc.encodeReal32(value, (byte) 14);
                }
            });
            // Same hint 14 as above, using the 64-bit REAL call.
            intEncoderMap.put(OMMTypes.REAL64, new SBToOMMEncoder() {
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field f, FidDef fiddef, OMMEncoder enc) throws Exception {
                    int value = t.getInt(f);
                    enc.encodeReal64(value, (byte) 14);
                }
            });
                        
        // LONGS
        Map<Short, SBToOMMEncoder> longEncoderMap = new HashMap<>();
        // LONG fields are always read with getLong, so no value is narrowed before reaching the
        // encoder.
        sbToOMMEncoderTable.put(DataType.LONG, longEncoderMap);
            longEncoderMap.put(OMMTypes.INT, new SBToOMMEncoder() {
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field f, FidDef fiddef, OMMEncoder enc) throws Exception {
                    long value = t.getLong(f);
                    enc.encodeInt(value);
                }
            });
            longEncoderMap.put(OMMTypes.INT64, new SBToOMMEncoder() {
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field f, FidDef fiddef, OMMEncoder enc) throws Exception {
                    long value = t.getLong(f);
                    enc.encodeInt64(value);
                }
            });
            // Although the key is UINT, this branch calls encodeUInt64, while the INT map's UINT
            // branch calls encodeUInt.
            longEncoderMap.put(OMMTypes.UINT, new SBToOMMEncoder() {
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field f, FidDef fiddef, OMMEncoder enc) throws Exception {
                    long value = t.getLong(f);
                    enc.encodeUInt64(value);
                }
            });
            // Long to double is exact only up to 2^53 in magnitude; for example 9007199254740993
            // becomes 9007199254740992.
            longEncoderMap.put(OMMTypes.DOUBLE, new SBToOMMEncoder() {
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field f, FidDef fiddef, OMMEncoder enc) throws Exception {
                    long value = t.getLong(f);
                    enc.encodeDouble(value);
                }
            });
            // Hint 14 matches the exponent for tuple hint 0, so the long is the mantissa as it
            // stands.
            longEncoderMap.put(OMMTypes.REAL64, new SBToOMMEncoder() {
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field f, FidDef fiddef, OMMEncoder enc) throws Exception {
                    long value = t.getLong(f);
                    enc.encodeReal64(value, (byte) 14);
                }
            });
            longEncoderMap.put(OMMTypes.UINT32, new SBToOMMEncoder() {
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field f, FidDef fiddef, OMMEncoder enc) throws Exception {
                    long value = t.getLong(f);
                    // The accepted range is 0 to 4294967295; for example 4294967296 or -1 is
                    // logged, and the value is then passed to encodeUInt32 unchanged, since this
                    // method neither clamps nor masks it.
                    if (value > 0xFFFFFFFFL || value < 0)
                        log.warn("Value '" + value + "' was truncated to fit in '" + f.getName() + "' field");
                    enc.encodeUInt32(value);
                }
            });
        // STRINGS
        Map<Short, SBToOMMEncoder> stringEncoderMap = new HashMap<>();
        // Three STRING converters pass the text with the OMM string type that is also their key;
        // the fourth maps the text to an enum number.
        sbToOMMEncoderTable.put(DataType.STRING, stringEncoderMap);
            // RMTES, ASCII, UTF8
            stringEncoderMap.put(OMMTypes.RMTES_STRING, new SBToOMMEncoder() {
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field f, FidDef fiddef, OMMEncoder enc) throws Exception {
                    // The type argument repeats the map key, so adding a string type means adding
                    // a branch with a matching argument.
                    enc.encodeString(t.getString(f), OMMTypes.RMTES_STRING);
                }
            }); 
            stringEncoderMap.put(OMMTypes.ASCII_STRING, new SBToOMMEncoder() {
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field f, FidDef fiddef, OMMEncoder enc) throws Exception {
                    enc.encodeString(t.getString(f), OMMTypes.ASCII_STRING);
                }
            });
            stringEncoderMap.put(OMMTypes.UTF8_STRING, new SBToOMMEncoder() {
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field f, FidDef fiddef, OMMEncoder enc) throws Exception {
                    enc.encodeString(t.getString(f), OMMTypes.UTF8_STRING);
                }
            });
            stringEncoderMap.put(OMMTypes.ENUM, new SBToOMMEncoder() {
                //TODO: check if incoming value makes sense?                
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field f, FidDef fiddef, OMMEncoder enc) throws Exception {
                    // The handler turns the text into the numeric enum value; text it cannot map
                    // throws a TupleException, which propagates after the entry header has been
                    // written.
                    enc.encodeEnum(enumHandler.getEnumValue(fiddef, t.getString(f)));
                }
            });
        // DATETIME
        Map<Short, SBToOMMEncoder> timestampEncoderMap = new HashMap<>();
        // The three TIMESTAMP converters build the same Calendar and differ only in which encoder
        // method reads it.
        sbToOMMEncoderTable.put(DataType.TIMESTAMP, timestampEncoderMap);
            timestampEncoderMap.put(OMMTypes.DATE, new SBToOMMEncoder() {
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field f, FidDef fiddef, OMMEncoder enc) throws Exception {
                    // A new GregorianCalendar uses the JVM default time zone and locale, so the
                    // day and hour fields it holds are those of that zone, not of UTC.
                    Calendar value = new GregorianCalendar();
                    value.setTime(t.getTimestamp(f).toDate());
                    enc.encodeDate(value);
                }
            });
            timestampEncoderMap.put(OMMTypes.TIME, new SBToOMMEncoder() {
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field f, FidDef fiddef, OMMEncoder enc) throws Exception {
                    // A fresh calendar per call means no Calendar is shared between calls.
                    Calendar value = new GregorianCalendar();
                    value.setTime(t.getTimestamp(f).toDate());
                    enc.encodeTime(value);
                }
            });                        
            timestampEncoderMap.put(OMMTypes.DATETIME, new SBToOMMEncoder() {
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field f, FidDef fiddef, OMMEncoder enc) throws Exception {
                    // Same conversion as the DATE and TIME branches, handing the whole calendar to
                    // encodeDateTime.
                    Calendar value = new GregorianCalendar();
                    value.setTime(t.getTimestamp(f).toDate());
                    enc.encodeDateTime(value);
                }
            });
                       
        // TUPLES
        // StreamBase doesn't currently have direct equivalents to these types
        // so we have to collapse them from hierarchical structures  
        Map<Short, SBToOMMEncoder> tupleEncoderMap = new HashMap<>();
        // Tuple converters work on a nested tuple: the REAL family reads sub-fields by position,
        // the date/time family reads them by name.
        sbToOMMEncoderTable.put(DataType.TUPLE, tupleEncoderMap);
            // REAL is typically exchanged as value/hint pair
            tupleEncoderMap.put(OMMTypes.REAL, new SBToOMMEncoder() {
                // Position matters here: sub-field 0 is the value and sub-field 1 the hint,
                // whatever they are called; the names are read only for error messages.
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field tupleField, FidDef fiddef, OMMEncoder enc) throws Exception {
                    Tuple tuple = t.getTuple(tupleField);
                    Schema fields = tuple.getSchema();
                    String valuePartName = fields.getField(0).getName();
                    String hintPartName  = fields.getField(1).getName();
                    // Both parts are required; a null value or null hint throws before anything is
                    // encoded for the value.
                    if ( tuple.isNull(0) || tuple.isNull(1) ) {
                        throw new Exception(String.format(
                                "In tuple field '%s', sub-fields '%s' and '%s'"
                              + " must be non-null to publish a REAL value", 
                              tupleField.getName(), valuePartName, hintPartName));
                    }
                    
                    // REAL's value can be stored as an int or a long,
                    // so it is promoted to long
                    DataType valueType = tuple.getSchema().getField(0).getDataType();
                    // Only LONG or INT values are accepted, so a DOUBLE value sub-field throws
                    // here.
                    if (valueType != DataType.LONG && valueType != DataType.INT) {
                        throw new Exception(String.format(
                                "In tuple field '%s', sub-field '%s' must be of type '%s' or '%s' to publish a REAL value", 
                                tupleField.getName(), valuePartName, DataType.LONG.getName(), DataType.INT.getName()));
                    }
                    // Traced: a value sub-field of type INT holding 12345 is promoted to 12345L; a
                    // LONG sub-field is read directly.
                    long value = (valueType == DataType.LONG) ? tuple.getLong(0) : tuple.getInt(0);
                    int hint   = tuple.getInt(1);
                    // Traced: hint 2 gives exponent byte 12, so value 12345 with hint 2 is encoded
                    // as encodeReal(12345, 12); hint 15 or -1 has no entry and throws below.
                    Byte exponent = exponentMap.get(hint);
                    if (exponent == null) {
                        throw new Exception(String.format(
                                "In tuple field '%s', sub-field '%s' contains an invalid hint value: %d", 
                                tupleField.getName(), hintPartName ,hint));
                    }
                    // Only reached once both parts are non-null, the value type is accepted and
                    // the hint is mapped.
                    enc.encodeReal(value, exponent);
                }
            });
            // REAL32 is typically published in price values
            tupleEncoderMap.put(OMMTypes.REAL32, new SBToOMMEncoder() {
                // Same layout as the REAL branch, but the value sub-field must be INT; a LONG
                // value is rejected here though REAL and REAL64 accept it.
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field tupleField, FidDef fiddef, OMMEncoder enc) throws Exception {
                    Tuple tuple = t.getTuple(tupleField);
                    Schema fields = tuple.getSchema();
                    String valuePartName = fields.getField(0).getName();
                    String hintPartName  = fields.getField(1).getName();                   
                    if ( tuple.isNull(0) || tuple.isNull(1) ) {
                        throw new Exception(String.format(
                                "In tuple field '%s', sub-fields '%s' and '%s'"
                              + " must be non-null to publish a REAL32 (price) value", 
                              tupleField.getName(), valuePartName, hintPartName));
                    }
                    DataType valueType = tuple.getSchema().getField(0).getDataType();
                    if (valueType != DataType.INT) {
                        throw new Exception(String.format(
                                "In tuple field '%s', sub-field '%s' must be of type '%s' to publish a REAL32 (price) value", 
                                tupleField.getName(), valuePartName, DataType.INT.getName()));
                    }
                    // Read as int, matching the INT-only type check above.
                    int value = tuple.getInt(0);                    
                    int hint = tuple.getInt(1);
                    // Same hint-to-exponent lookup as REAL, with the same 0 to 14 range.
                    Byte exponent = exponentMap.get(hint);
                    if (exponent == null) {
                        throw new Exception(String.format(
                                "In tuple field '%s', sub-field '%s' contains an invalid hint value: %d", 
                                tupleField.getName(), hintPartName ,hint));
                    }
                    // The int value is passed with the mapped exponent; no rounding or scaling is
                    // done here.
                    enc.encodeReal32(value, exponent);
                }
            });
            // REAL64
            tupleEncoderMap.put(OMMTypes.REAL64, new SBToOMMEncoder() {
                // Follows the REAL branch step for step, accepting INT or LONG values, but writes
                // through encodeReal64.
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field tupleField, FidDef fiddef, OMMEncoder enc) throws Exception {
                    Tuple tuple = t.getTuple(tupleField);
                    Schema fields = tuple.getSchema();
                    String valuePartName = fields.getField(0).getName();
                    String hintPartName  = fields.getField(1).getName();                    
                    if ( tuple.isNull(0) || tuple.isNull(1) ) {
                        throw new Exception(String.format(
                                "In tuple field '%s', sub-fields '%s' and '%s'"
                              + " must be non-null to publish a REAL64 value", 
                              tupleField.getName(), valuePartName, hintPartName));
                    }
                    DataType valueType = tuple.getSchema().getField(0).getDataType();
                    if (valueType != DataType.LONG && valueType != DataType.INT) {
                        throw new Exception(String.format(
                                "In tuple field '%s', sub-field '%s' must be of"
                              + " type '%s' or '%s' to publish a REAL64 value", 
                              tupleField.getName(), valuePartName, DataType.LONG.getName(), DataType.INT.getName()));
                    }                    
                    // An INT value is promoted to long so that one encoder call serves both value
                    // types.
                    long value = (valueType == DataType.LONG) ? tuple.getLong(0) : tuple.getInt(0);                    
                    int hint = tuple.getInt(1);
                    Byte exponent = exponentMap.get(hint);
                    if (exponent == null) {
                        throw new Exception(String.format(
                                "In tuple field '%s', sub-field '%s' contains an invalid hint value: %d", 
                                tupleField.getName(), hintPartName ,hint));
                    }
                    // Reached only after the null, type and hint checks above all pass.
                    enc.encodeReal64(value, exponent);
                }
            });                        
            // TIME
            tupleEncoderMap.put(OMMTypes.TIME, new SBToOMMEncoder() {
                // Missing sub-fields are read as 0, and so is any sub-field that is not exactly of
                // int type or is null; for example hour=9 and minute=30 as ints with second stored
                // as a long encodes 9:30:00 with zero sub-second parts.
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field tupleField, FidDef fiddef, OMMEncoder enc) throws Exception {
                    // Expect subfields specified in TIME_FIELDS list and 
                    // use them for encodeTime(). Missing sub-fields => 0
                    Tuple tuple = t.getTuple(tupleField);
                    Schema schema = tuple.getSchema();
                    // The type test compares the complete data type with forInt(), so a LONG or
                    // DOUBLE sub-field of the right name is ignored rather than converted.
                    int hour        = (schema.hasField(HOUR_FIELD)        && schema.getField(HOUR_FIELD).getCompleteDataType().equals(CompleteDataType.forInt())        && tuple != null && !tuple.isNull(HOUR_FIELD))        ? tuple.getInt(HOUR_FIELD)        : 0;
                    int minute      = (schema.hasField(MINUTE_FIELD)      && schema.getField(MINUTE_FIELD).getCompleteDataType().equals(CompleteDataType.forInt())      && tuple != null && !tuple.isNull(MINUTE_FIELD))      ? tuple.getInt(MINUTE_FIELD)      : 0;
                    int second      = (schema.hasField(SECOND_FIELD)      && schema.getField(SECOND_FIELD).getCompleteDataType().equals(CompleteDataType.forInt())      && tuple != null && !tuple.isNull(SECOND_FIELD))      ? tuple.getInt(SECOND_FIELD)      : 0;
                    int millisecond = (schema.hasField(MILLISECOND_FIELD) && schema.getField(MILLISECOND_FIELD).getCompleteDataType().equals(CompleteDataType.forInt()) && tuple != null && !tuple.isNull(MILLISECOND_FIELD)) ? tuple.getInt(MILLISECOND_FIELD) : 0;
                    int microsecond = (schema.hasField(MICROSECOND_FIELD) && schema.getField(MICROSECOND_FIELD).getCompleteDataType().equals(CompleteDataType.forInt()) && tuple != null && !tuple.isNull(MICROSECOND_FIELD)) ? tuple.getInt(MICROSECOND_FIELD) : 0;
                    int nanosecond  = (schema.hasField(NANOSECOND_FIELD)  && schema.getField(NANOSECOND_FIELD).getCompleteDataType().equals(CompleteDataType.forInt())  && tuple != null && !tuple.isNull(NANOSECOND_FIELD))  ? tuple.getInt(NANOSECOND_FIELD)  : 0;
                    // No range check is made on the six parts before they reach the encoder.
                    enc.encodeTime(hour, minute, second, millisecond, microsecond, nanosecond);
                }
            });
            // DATE
            tupleEncoderMap.put(OMMTypes.DATE, new SBToOMMEncoder() {
                // Reads only year, month and day; other sub-fields in the tuple are ignored. For
                // example year=2020 and month=5 with no day sub-field encodes day 0.
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field tupleField, FidDef fiddef, OMMEncoder enc) throws Exception {
                    // Expect subfields specified in TIME_FIELDS list and 
                    // use them for encodeDate(). Missing sub-fields => 0
                    Tuple tuple = t.getTuple(tupleField);
                    Schema schema = tuple.getSchema();
                    int year  = (schema.hasField(YEAR_FIELD)  && schema.getField(YEAR_FIELD).getCompleteDataType().equals(CompleteDataType.forInt())  && tuple != null && !tuple.isNull(YEAR_FIELD))  ? tuple.getInt(YEAR_FIELD)  : 0;
                    int month = (schema.hasField(MONTH_FIELD) && schema.getField(MONTH_FIELD).getCompleteDataType().equals(CompleteDataType.forInt()) && tuple != null && !tuple.isNull(MONTH_FIELD)) ? tuple.getInt(MONTH_FIELD) : 0;
                    int day   = (schema.hasField(DAY_FIELD)   && schema.getField(DAY_FIELD).getCompleteDataType().equals(CompleteDataType.forInt())   && tuple != null && !tuple.isNull(DAY_FIELD))   ? tuple.getInt(DAY_FIELD)   : 0;
                    // The parts are passed as read, with no calendar validation here.
                    enc.encodeDate(year, month, day);
                }
            });
            // DATE/TIME
            tupleEncoderMap.put(OMMTypes.DATETIME, new SBToOMMEncoder() {
                // Combines the DATE and TIME rules: each of the nine named parts is read only if
                // present, int-typed and non-null, and is 0 otherwise.
                public void encode(Logger log, EnumHandler enumHandler, Tuple t, Schema.Field tupleField, FidDef fiddef, OMMEncoder enc) throws Exception {
                    // Expect subfields specified in TIME_FIELDS list and 
                    // use them for encodeDateTime(). Missing sub-fields => 0
                    Tuple tuple = t.getTuple(tupleField);
                    Schema schema = tuple.getSchema();
                    int year        = (schema.hasField(YEAR_FIELD)        && schema.getField(YEAR_FIELD).getCompleteDataType().equals(CompleteDataType.forInt())        && tuple != null && !tuple.isNull(YEAR_FIELD))        ? tuple.getInt(YEAR_FIELD)        : 0;
                    int month       = (schema.hasField(MONTH_FIELD)       && schema.getField(MONTH_FIELD).getCompleteDataType().equals(CompleteDataType.forInt())       && tuple != null && !tuple.isNull(MONTH_FIELD))       ? tuple.getInt(MONTH_FIELD)       : 0;
                    int day         = (schema.hasField(DAY_FIELD)         && schema.getField(DAY_FIELD).getCompleteDataType().equals(CompleteDataType.forInt())         && tuple != null && !tuple.isNull(DAY_FIELD))         ? tuple.getInt(DAY_FIELD)         : 0;
                    int hour        = (schema.hasField(HOUR_FIELD)        && schema.getField(HOUR_FIELD).getCompleteDataType().equals(CompleteDataType.forInt())        && tuple != null && !tuple.isNull(HOUR_FIELD))        ? tuple.getInt(HOUR_FIELD)        : 0;
                    int minute      = (schema.hasField(MINUTE_FIELD)      && schema.getField(MINUTE_FIELD).getCompleteDataType().equals(CompleteDataType.forInt())      && tuple != null && !tuple.isNull(MINUTE_FIELD))      ? tuple.getInt(MINUTE_FIELD)      : 0;
                    int second      = (schema.hasField(SECOND_FIELD)      && schema.getField(SECOND_FIELD).getCompleteDataType().equals(CompleteDataType.forInt())      && tuple != null && !tuple.isNull(SECOND_FIELD))      ? tuple.getInt(SECOND_FIELD)      : 0;
                    int millisecond = (schema.hasField(MILLISECOND_FIELD) && schema.getField(MILLISECOND_FIELD).getCompleteDataType().equals(CompleteDataType.forInt()) && tuple != null && !tuple.isNull(MILLISECOND_FIELD)) ? tuple.getInt(MILLISECOND_FIELD) : 0;
                    int microsecond = (schema.hasField(MICROSECOND_FIELD) && schema.getField(MICROSECOND_FIELD).getCompleteDataType().equals(CompleteDataType.forInt()) && tuple != null && !tuple.isNull(MICROSECOND_FIELD)) ? tuple.getInt(MICROSECOND_FIELD) : 0;
                    int nanosecond  = (schema.hasField(NANOSECOND_FIELD)  && schema.getField(NANOSECOND_FIELD).getCompleteDataType().equals(CompleteDataType.forInt())  && tuple != null && !tuple.isNull(NANOSECOND_FIELD))  ? tuple.getInt(NANOSECOND_FIELD)  : 0;
                    // All nine parts are passed in order from year down to nanosecond.
                    enc.encodeDateTime(year, month, day, hour, minute, second, millisecond, microsecond, nanosecond);
                }
            });        
        
        // hint value => exponent mapping
        exponentMap = new HashMap<>();
        // Hint 0 gives exponent 14, and each step of the hint lowers the exponent by one.
        exponentMap.put(0x00, (byte)14);
        exponentMap.put(0x01, (byte)13);
        exponentMap.put(0x02, (byte)12);
        exponentMap.put(0x03, (byte)11);
        exponentMap.put(0x04, (byte)10);
        exponentMap.put(0x05, (byte)9);
        exponentMap.put(0x06, (byte)8);
        exponentMap.put(0x07, (byte)7);
        exponentMap.put(0x08, (byte)6);
        exponentMap.put(0x09, (byte)5);
        exponentMap.put(0x0A, (byte)4);
        exponentMap.put(0x0B, (byte)3);
        exponentMap.put(0x0C, (byte)2);
        exponentMap.put(0x0D, (byte)1);
        // Hint 0x0E is the last entry and gives exponent 0; hint 0x0F and above, and negative
        // hints, have no entry and are rejected by the tuple REAL converters.
        exponentMap.put(0x0E, (byte)0);
    }
}
