/*
 * Defines a seven-field schema named f0 to f6 whose types (int, string, string, int, long, string,
 * timestamp) line up position for position with the cycle-to-time schema in
 * Schemas_1572996319829_12.
 */
package com.melnodor.cache;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

public final class Schemas_1572996319829_8 {
    
    public static final class Schemas0 {
        
        public static final Schema __E_B_F60_C2871_D93_F_D5_D9_D_D471_A_E45_E44_E5_ = new Schema(null, null, new Schema.Field[] { new Schema.Field("f0", null, CompleteDataType.forInt()), new Schema.Field("f1", null, CompleteDataType.forString()), new Schema.Field("f2", null, CompleteDataType.forString()), new Schema.Field("f3", null, CompleteDataType.forInt()), new Schema.Field("f4", null, CompleteDataType.forLong()), new Schema.Field("f5", null, CompleteDataType.forString()), new Schema.Field("f6", null, CompleteDataType.forTimestamp()) });
        
    }
    
}
