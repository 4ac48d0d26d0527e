package com.melnodor.sb.adapter.jms.common;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Function;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utilities shared across the package.
 */
public class Util
{
    /**
     * Each schema is built lazily on first request and cached for later calls.
     */
    private static Schema _commandSchema = null;
    private static Schema _statusSchema = null;
    private static Schema _subMgmtSchema = null;

    /**
     * CMD_COMMAND and SUB_COMMAND share the value "command", and CMD_SERVER and STAT_SERVER share
     * "server". Changing one name does not change the other.
     */
    public static String CMD_COMMAND = "command";
    public static String CMD_SERVER = "server";
    public static String CMD_DESTINATION = "destination";
    public static String STAT_SERVER = "server";
    public static String STAT_DESTINATION = "destination";
    public static String STAT_STATUS = "status";
    public static String STAT_TIME = "time";

    public static String CMD_CONNECT_COMMAND = "Connect";
    public static String CMD_DISCONNECT_COMMAND = "Disconnect";
    public static String CMD_CREATE_COMMAND = "CreateDestination";
    public static String CMD_RESUME_COMMAND = "Resume";
    public static String CMD_PAUSE_COMMAND = "Pause";

    public static String STAT_CONNECTED_STATUS = "Connected";
    public static String STAT_DISCONNECTED_STATUS = "Disconnected";
    public static String STAT_AVAILABLE_STATUS = "Available";
    public static String STAT_UNAVAILABLE_STATUS = "Unavailable";
    public static String STAT_CONNECTING_STATUS = "Connecting";
    /**
     * Status values are plain display strings; anything matching on status text must use these
     * exact values.
     */
    public static String STAT_CONNECTION_FAILED_STATUS = "Connection Failed";
    public static String STAT_NUMTRIESEXCEEDED_STATUS = "Connection Retries Exceeded";

    public static String SUB_JMSSERVERNAME = "jmsServerName";
    public static String SUB_JMSDESTINATIONNAME = "destinationName";
    public static String SUB_SBSERVERNAME = "sbServerName";
    public static String SUB_SBSTREAMNAME = "streamName";
    public static String SUB_CONVERTERCLASSNAME = "converterClassName";
    public static String SUB_COMMAND = "command";


    /**
     * Get the command schema that must be attached to the command input port of
     * any InputDestinationManager instance.
     */
    public static Schema getCommandPortSchema()
    {
        // An empty mainName gives the schema name "JMSCommandSchema"; a mainName of "Foo" would
        // give "FooJMSCommandSchema".
        return getCommandPortSchema("", false);
    }
    
    public static Schema getCommandPortSchema( String mainName, boolean forceNew )
    {
        // The cached schema is rebuilt only when none exists yet or forceNew is true. A call with
        // a different mainName but forceNew false returns the earlier schema under its earlier
        // name. A forced rebuild replaces the cache, so later no-argument calls return the newest
        // schema.
        if ( _commandSchema== null || forceNew )
        {
            List<Schema.Field> fields = new ArrayList<Schema.Field>();
            // Field order sets each field's index: command 0, server 1, destination 2.
            fields.add( new Schema.Field( CMD_COMMAND, CompleteDataType.forString() ) );
            fields.add( new Schema.Field( CMD_SERVER, CompleteDataType.forString() ) );
            fields.add( new Schema.Field( CMD_DESTINATION, CompleteDataType.forString() ) );
            _commandSchema = new Schema( mainName + "JMSCommandSchema", fields );
        }
        return _commandSchema;
    }

    /**
     * Get the status schema that may be attached to the status output port of
     * any InputDestinationManager instance.
     */
    public static Schema getStatusPortSchema()
    {
        // Built once and never rebuilt; every caller shares the same instance.
        if ( _statusSchema == null )
        {
            List<Schema.Field> fields = new ArrayList<Schema.Field>();
            fields.add( new Schema.Field( STAT_SERVER, CompleteDataType.forString() ) );
            fields.add( new Schema.Field( STAT_DESTINATION, CompleteDataType.forString() ) );
            fields.add( new Schema.Field( STAT_STATUS, CompleteDataType.forString() ) );
            // The time field is the only non-String field in the status schema.
            fields.add( new Schema.Field( STAT_TIME, CompleteDataType.forTimestamp() ) );
            _statusSchema = new Schema( "JMSStatusSchema", fields );
        }
        return _statusSchema;
    }

    /**
     * Get the external subscription management schema that may be attached to the 
     * external subscription management input port of the Subscription Manager
     * and the subscription fields input port of any of the input components.
     *
     * Note that the subcription fields input validation code references the required
     * fields of this schema for validation - if those fields change, update the
     * validation code appropriately.
     */
    public static Schema getExternalSubManagementSchema()
    {
        // Built once and shared. Field order fixes the positional index of each field, and the
        // input validation code relies on these field names.
        if ( _subMgmtSchema == null )
        {
            List<Schema.Field> fields = new ArrayList<Schema.Field>();
            fields.add( new Schema.Field( SUB_JMSSERVERNAME, CompleteDataType.forString() ) );
            fields.add( new Schema.Field( SUB_JMSDESTINATIONNAME, CompleteDataType.forString() ) );
            fields.add( new Schema.Field( SUB_SBSERVERNAME, CompleteDataType.forString() ) );
            fields.add( new Schema.Field( SUB_SBSTREAMNAME, CompleteDataType.forString() ) );
            fields.add( new Schema.Field( SUB_CONVERTERCLASSNAME, CompleteDataType.forString() ) );
            fields.add( new Schema.Field( SUB_COMMAND, CompleteDataType.forString() ) );
            _subMgmtSchema = new Schema( "JMSSubscriptionManagementSchema", fields );
        }
        return _subMgmtSchema;
    }

    /**
     * Same as com.melnodor.sb.util.Util.isEmpty().
     */
    public static boolean isEmpty( String s )
    {
        // Delegates directly, so the null and empty-string rules are those of the platform
        // utility.
        return com.melnodor.sb.util.Util.isEmpty( s );
    }

    /**
     * Is s null, or a valid string containing only whitespace.  Note
     * that an empty string returns true, as does null.
     *
     * @param s  Input String.
     * @return   True if string s is null or only contains whitespace,
     *           false otherwise.
     */
    public static boolean isWhitespaceOrEmpty( String s )
    {
        // A non-null string counts as empty after trim(), so "  \t" returns true; trim() strips
        // all characters at or below U+0020.
        return s == null || com.melnodor.sb.util.Util.isEmpty( s.trim() );
    }

    /**
     * Build a map, convenience function.
     * @param data   An array of values, arranged as key-value pairs.
     * @return       A map.
     */
    public static Map<String, String> buildMap( String...data )
    {
        // LinkedHashMap keeps the pairs in argument order; data.length / 2 is the number of
        // complete pairs.
        Map<String, String> map = new LinkedHashMap<String, String>( data.length / 2 );
        // x+1 < data.length stops before an unpaired last element, so an odd-length array drops
        // its final key; ("a","1","b") yields {a=1}. A repeated key keeps its first insertion
        // position but takes the later value.
        for ( int x = 0; x+1 < data.length; x += 2 )
        {
            map.put( data[x], data[x+1] );
        }
        return map;
    }

    public static Set<String> buildSet( String...data )
    {
        // Duplicates collapse to one entry and HashSet keeps no order, so the set may hold fewer
        // elements than data.
        HashSet<String> set = new HashSet<String>( data.length );
        for ( String s : data )
        {
            set.add( s );
        }
        return set;
    }

    // Code for message to/from field conversion.

    // A Functor base class - a marker object, used by the DataType Registry, 
    // so we can have a Registry of Functors; different actual Functor classes 
    // that all implement a Functor method. 
    private static abstract class FieldConverter implements DataType.Registry.Functor
    {
        /**
         * Convert field fieldIdx of StreamBase tuple in into a Java object,
         * JSON encoded if necessary. Depending on the StreamBase field data type
         * this Java object may be a String, an Integer, etc.
         * 
         * @param in
         *            is the tuple to get field from
         * @param fieldIdx
         *            is the index of the field within tuple in.
         * @return a Java Object that represents the JMS Message Field value.
         *         Null if the StreamBase field value is null.
         */
        public abstract Object toJMSField( Tuple in, int fieldIdx ) throws StreamBaseException;

        /**
         * Put Java object value into field number fieldIdx within StreamBase
         * tuple out, decoding from JSON if necessary. Note that fieldIdx is the
         * StreamBase field position in the Tuple being created - it is NOT the
         * JMS MapMessage field index: in StreamBase, numbering always starts
         * from 0, but MapMessage field indices start from 1.
         * 
         * @param value
         *            a JMS MapMessage field value
         * @param fieldIdx
         *            the position within the StreamBase Tuple that this value
         *            goes in.
         * @param out
         *            the StreamBase to put field value in.
         * @throws StreamBaseException
         */
        public abstract void fromJMSField( Object value, int fieldIdx, Tuple out, String timestampFormat,
                DateFormat dateFormat ) throws StreamBaseException;
    }

    // A Registry that associates Object Converters with JMS Data Types.
    // Note that StreamBase Captures are supported in neither direction.
    static final DataType.Registry<FieldConverter> converters = 
            new DataType.Registry<FieldConverter>(
                    // Default handler - pass most data types right through
                    new FieldConverter()
                    {
                        public Object toJMSField( Tuple in, int fieldIdx ) throws StreamBaseException
                        {
                            // The field object is returned as stored, with no copy or conversion.
                            return in.getField( fieldIdx );
                        }

                        public void fromJMSField( Object in, int fieldIdx, Tuple out, String timestampFormat,
                                DateFormat dateFormat ) throws StreamBaseException
                        {
                            // The incoming value is stored as is, so it must already be the Java
                            // type the field expects.
                            out.setField( fieldIdx, in );
                        }
                    }, 
                    new DataType[] { DataType.BOOL, DataType.INT, DataType.LONG, DataType.DOUBLE, DataType.STRING } );

    /**
     * Registration order does not matter here, but every register call must come before
     * finishedRegistering below.
     */
    static 
    {
        converters.register( DataType.TIMESTAMP, new FieldConverter() 
            {
                public Object toJMSField( Tuple in, int fieldIdx ) throws StreamBaseException
                {
                    // A null field maps to a null JMS value in every converter except Capture,
                    // which throws before checking.
                    if ( in.isNull( fieldIdx ))
                    {
                        return null;
                    }
                    else
                    {
                        // Sent as a Long count of milliseconds; a timestamp one second past the
                        // epoch goes out as 1000.
                        return new Long( in.getTimestamp( fieldIdx ).toMsecs() );
                    } 
                }

                public void fromJMSField( Object value, int fieldIdx, Tuple out, String timestampFormat,
                        DateFormat dateFormat ) throws StreamBaseException 
                {
                    if ( value == null )
                    {
                        out.setNull( fieldIdx );
                    }
                    else
                    {
                        Timestamp timestamp = null;
                        // If reading from JSON format, the timestamp is a string with the 
                        // specified format.
                        if ( value instanceof String )
                        {
                            // A String value can only be converted when timestampFormat is
                            // non-null; the parse itself goes through dateFormat.
                            if ( timestampFormat == null )
                                throw new StreamBaseException( "Don't have string format needed to convert a String timestamp" );
                            String stringValue = ( String ) value;
                            Date dateValue = null;
                            try
                            {
                                dateValue = dateFormat.parse( stringValue );
                            }
                            catch ( ParseException parseException )
                            {
                                // A parse failure is rethrown as a StreamBaseException, so one bad
                                // string fails the whole field conversion rather than being
                                // skipped.
                                throw new StreamBaseException( "Failed to parse timestamp value  " + value +
                                        "; setting to null in JMSMessage." );  
                            }
                            timestamp = new Timestamp( dateValue ); 
                        }
                        // A Long is the number of milliseconds since 1970-01-01 00:00:00.
                        else if ( value instanceof Long )
                        {
                            Long longValue = ( Long) value;
                            // A Long is taken directly as milliseconds.
                            timestamp = Timestamp.msecs( 0, longValue );
                        }
                        else if ( value instanceof Double )
                        {
                            // Convert via longValue(), truncating the portion after the decimal point.
                            Double doubleValue = ( Double ) value;
                            // longValue() truncates toward zero, so 1500.9 becomes 1500 ms and
                            // -1.5 becomes -1 ms.
                            Long longValue = new Long( doubleValue.longValue() );
                            timestamp = Timestamp.msecs( 0, longValue );
                        }
                        else
                        {
                            throw new StreamBaseException( "Don't know how to convert a JMS field of " +
                                    "type " + value.getClass().getName() + " to a StreamBase Timestamp." );
                        }
                        // Reached only with a non-null timestamp, since every unhandled value type
                        // throws above.
                        out.setTimestamp( fieldIdx, timestamp );
                    }
                }
            });

        converters.register( DataType.BLOB, new FieldConverter() 
            {
                public Object toJMSField( Tuple in, int fieldIdx ) throws StreamBaseException
                {
                    if ( in.isNull( fieldIdx ))
                    {
                        return null;
                    }
                    else
                    {
                        ByteArrayView bav = in.getBlobBuffer( fieldIdx );
                        // The view's array is handed back for the JMS field instead of an
                        // independently built byte array.
                        return bav.array();
                    } 
                }
                public void fromJMSField( Object value, int fieldIdx, Tuple out, String timestampFormat,
                        DateFormat dateFormat ) throws StreamBaseException 
                {
                    if ( value == null )
                    {
                        out.setNull( fieldIdx );
                    }
                    else
                    {
                        byte[] bytes = null;
                        ByteArrayView bav = null;
                        // The BLOB will either be a byte array or a string.
                        if ( value instanceof byte[] )
                        {
                            bytes = ( byte[] ) value;
                            bav = ByteArrayView.makeView( bytes );
                        }
                        else if ( value instanceof String )
                        {
                            // String.getBytes() with no charset uses the platform default, so the
                            // resulting bytes can differ between hosts for non-ASCII text.
                            bytes = ((String) value).getBytes();
                            bav = ByteArrayView.makeView( bytes );
                        }
                        else
                        {
                            throw new StreamBaseException( "Don't know how to convert a JMS field of " +
                               "type " + value.getClass().getName() + " to a StreamBase Blob." );
                        }
                        // Both byte[] and String input end as a view over a byte array; any other
                        // type throws before this point.
                        out.setBlobBuffer( fieldIdx, bav );
                    }
                }
            });

        // LISTs are represented in JMS messages in JSON format,
        // viz: StreamBase list of String  {  "a" b "c"}  JSON 'List of String [ "a", "b", "c" ]' 
        converters.register( DataType.LIST, new FieldConverter() 
            {
                public Object toJMSField( Tuple in, int fieldIdx ) throws StreamBaseException
                {
                    if ( in.isNull( fieldIdx ))
                    {
                        return null;
                    }
                    else
                    {
                        List<?> list = in.getList( fieldIdx );
                        // Lists, tuples and functions all travel as JSON strings, encoded with
                        // PREFER_MAP. The field's own schema field is passed so the encoder knows
                        // the element types.
                        return TupleJSONUtil.fieldObjectToJsonString(
                                in.getSchema().getField(fieldIdx), list, EnumSet.of( TupleJSONUtil.Options.PREFER_MAP ));
                    } 
                }
                public void fromJMSField( Object value, int fieldIdx, Tuple out, String timestampFormat,
                        DateFormat dateFormat ) throws StreamBaseException 
                {
                    if ( value == null )
                    {
                        out.setNull( fieldIdx );
                    }
                    else
                    {
                        List<?> list = null;
                        // Only a JSON String is accepted for a List field; any other JMS type
                        // throws.
                        if ( value  instanceof String )
                        {
                            // The target field from out's schema drives decoding; the result is
                            // cast to List, and decoding errors propagate to the caller.
                            list = ( List<?> ) TupleJSONUtil.jsonToFieldObject(
                                    out.getSchema().getField(fieldIdx), (String) value );
                        }
                        else
                        {
                            throw new StreamBaseException( "Don't know how to convert a JMS field of " +
                                    "type " + value.getClass().getName() + " to a StreamBase List." );
                        }
                        out.setList(fieldIdx, list );
                    }
                }
            });

        converters.register( DataType.TUPLE, new FieldConverter() 
            {
                public Object toJMSField( Tuple in, int fieldIdx ) throws StreamBaseException
                {
                    if ( in.isNull( fieldIdx ))
                    {
                        return null;
                    }
                    else
                    {
                        Tuple t = in.getTuple( fieldIdx );
                        return TupleJSONUtil.fieldObjectToJsonString(
                                in.getSchema().getField(fieldIdx), t, EnumSet.of( TupleJSONUtil.Options.PREFER_MAP ));
                    } 
                }
                public void fromJMSField( Object value, int fieldIdx, Tuple out, String timestampFormat,
                        DateFormat dateFormat ) throws StreamBaseException 
                {
                    if ( value == null )
                    {
                        out.setNull( fieldIdx );
                    }
                    else
                    {
                        Tuple t = null;
                        if ( value  instanceof String )
                        {
                            // Any exception from decoding is rethrown as a StreamBaseException,
                            // so a malformed JSON string fails the field conversion, as in the
                            // List converter.
                            try {
                                t = ( Tuple ) TupleJSONUtil.jsonToFieldObject(
                                        out.getSchema().getField(fieldIdx), (String) value );
                            }
                            catch (Exception e ){
                                throw new StreamBaseException( "Failed to convert JMS field to a StreamBase Tuple: " + e.getMessage() );
                            }
                        }
                        else
                        {
                            throw new StreamBaseException( "Don't know how to convert a JMS field of " +
                                    "type " + value.getClass().getName() + " to a StreamBase Tuple." );
                        }
                        out.setTuple(fieldIdx, t );
                    }
                }
            });

        converters.register( DataType.FUNCTION, new FieldConverter() 
            {
                public Object toJMSField( Tuple in, int fieldIdx ) throws StreamBaseException
                {
                    if ( in.isNull( fieldIdx ))
                    {
                        return null;
                    }
                    else
                    {
                        Function f = in.getFunction( fieldIdx );
                        return TupleJSONUtil.fieldObjectToJsonString(
                                in.getSchema().getField(fieldIdx), f, EnumSet.of( TupleJSONUtil.Options.PREFER_MAP ));
                    } 
                }
                public void fromJMSField( Object value, int fieldIdx, Tuple out, String timestampFormat,
                        DateFormat dateFormat ) throws StreamBaseException 
                {
                    if ( value == null )
                    {
                        out.setNull( fieldIdx );
                    }
                    else
                    {
                        Function f = null;
                        if ( value  instanceof String )
                        {
                            // As with Tuple, decoding exceptions are rethrown as a
                            // StreamBaseException, so a JSON string that cannot be decoded fails
                            // the field conversion.
                            try {
                            f = ( Function ) TupleJSONUtil.jsonToFieldObject(
                                    out.getSchema().getField(fieldIdx), (String) value );
                            }
                            catch (Exception e ){
                                throw new StreamBaseException( "Failed to convert JMS field to a StreamBase Function: " + e.getMessage() );
                            }
                        }
                        else
                        {
                            throw new StreamBaseException( "Don't know how to convert a JMS field of " +
                                    "type " + value.getClass().getName() + " to a StreamBase Function." );
                        }
                        out.setFunction( fieldIdx, f );
                    }
                }
            });

        // Capture fields are rejected in both directions, even when the field is null.
        converters.register( DataType.CAPTURE, new FieldConverter() 
            {
                public Object toJMSField( Tuple in, int fieldIdx ) throws StreamBaseException
                {
                    throw new StreamBaseException( "Fields of type Capture are not supported" );
                }
                public void fromJMSField( Object value, int fieldIdx, Tuple out, String timestampFormat,
                        DateFormat dateFormat ) throws StreamBaseException 
                {
                    throw new StreamBaseException( "Fields of type Capture are not supported" );
                }
            });

        // Closes the registry after all converters are in place.
        converters.finishedRegistering();
    }

}
