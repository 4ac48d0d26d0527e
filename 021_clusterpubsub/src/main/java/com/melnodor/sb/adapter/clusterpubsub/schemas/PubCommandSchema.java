package com.melnodor.sb.adapter.clusterpubsub.schemas;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.util.Util;

/**
 * Schema of the control commands that can be fed down a publish connection.
 * 
 * Currently the only supported command is "Clear", which empties this Publisher topic's
 * cache.
 * 
 * Developers wishing to expand this to enable other commands should make sure that the enum
 * Commands (below) is suitably supported by the adapter.
 */
public class PubCommandSchema
{
    public static final String			FIELDNAME_COMMAND		= "command";
    
    public static Schema getSchemaWithName(String mainName)
    {
        // An empty mainName yields an unnamed schema; otherwise the suffix is appended, so
        // "Orders" gives "OrdersCommandSchema".
        return new Schema(Util.isEmpty(mainName) ? "" : (mainName + "CommandSchema"), fields);
    }
    
    public static final Field[] fields = new Field[] {
        new Field( FIELDNAME_COMMAND, "Currently, only one command is supported: Clear (to clear the topic's cache)", CompleteDataType.forString()),
    };
    

    
    public static enum Commands
    {
        CLEAR,
        CONNECT,
        DISCONNECT,
        TOPICDETAILS
    }

    /**
     * Hard-coded, so it must stay equal to the position of the command field in fields; reordering
     * fields means updating this value.
     */
    public static final int FIELDIDX_COMMAND	= 0;
}
