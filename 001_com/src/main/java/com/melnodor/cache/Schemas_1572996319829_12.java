/*
 * Holds the static seven-field schema used by the tuple's two-argument constructor: int cycle,
 * string what and name, int index, long value, string status and timestamp time. Their positions 0
 * to 6 match that tuple's switch cases.
 */
package com.melnodor.cache;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

public final class Schemas_1572996319829_12 {
    
    public static final class Schemas0 {
        
        public static final Schema _207_E43_E04_D_B5733_E895_C3_A_B2_D5837_E9_A_ = new Schema(null, null, new Schema.Field[] { new Schema.Field("cycle", null, CompleteDataType.forInt()), new Schema.Field("what", null, CompleteDataType.forString()), new Schema.Field("name", null, CompleteDataType.forString()), new Schema.Field("index", null, CompleteDataType.forInt()), new Schema.Field("value", null, CompleteDataType.forLong()), new Schema.Field("status", null, CompleteDataType.forString()), new Schema.Field("time", null, CompleteDataType.forTimestamp()) });
        
    }
    
}
