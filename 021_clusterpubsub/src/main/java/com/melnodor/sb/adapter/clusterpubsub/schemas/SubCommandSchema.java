package com.melnodor.sb.adapter.clusterpubsub.schemas;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.util.Util;

/**
 * Schema of the control commands that a subscriber can receive over the subscribe
 * connection. Possible commands are: REPLAY, CONNECT, DISCONNECT and TOPICDETAILS.
 * 
 * Developers wishing to add further commands can do so as follows:
 *    - Add the new command as an entry in the Commands enum
 *    - If other fields are required other than, 'begin' and 'end', add them to the schema
 *    - Make the adapter parse and interpret the new command
 * 
 */
@SuppressWarnings("deprecation")
public class SubCommandSchema
{
    public static final String			FIELDNAME_COMMAND			= "command";
    public static final String			FIELDNAME_BEGIN				= "begin";
    public static final String			FIELDNAME_END				= "end";

    public static Schema getSchemaWithName(String mainName)
    {
        // Same naming rule as the publish side: "Orders" gives "OrdersCommandSchema", and an empty
        // name gives an unnamed schema.
        return new Schema(Util.isEmpty(mainName) ? "" : (mainName + "CommandSchema"), fields);
    }
    
    public static final Field[] fields = new Field[] {
        new Field( FIELDNAME_COMMAND, "Currently supported commands are supported: Connect, Disconnect, and Replay", CompleteDataType.forString()),
        new Field( FIELDNAME_BEGIN  , "Index of the first item to replay. Leave null to mean 'first entry'."        , CompleteDataType.forLong()),
        new Field( FIELDNAME_END    , "Index of the last item to replay. Leave null to mean 'latest entry'."        , CompleteDataType.forLong()),
    };
    
    /**
     * Must stay below fields, because static fields initialize in textual order and fields has to
     * be set when this runs.
     */
    public static final Schema SCHEMA = new Schema("CommandSchema", fields);
    
    public static enum Commands
    {
        REPLAY,
        CONNECT,
        DISCONNECT,
        TOPICDETAILS
    }
     
    /**
     * Looked up from SCHEMA rather than hard-coded, so these follow the order of fields (currently
     * command 0, begin 1, end 2); they must stay below SCHEMA.
     */
    public final static int FIELDIDX_COMMAND	= SCHEMA.getFieldIndex(FIELDNAME_COMMAND);
    public final static int FIELDIDX_BEGIN		= SCHEMA.getFieldIndex(FIELDNAME_BEGIN);
    public final static int FIELDIDX_END		= SCHEMA.getFieldIndex(FIELDNAME_END);

   
}
