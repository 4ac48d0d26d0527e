/*
 * Defines one static five-field schema named f0 to f4 and typed string, int, string, string,
 * string. The first two constructor arguments and each field's second argument are null.
 */
package com.melnodor.cache;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

public final class Schemas_1572996319829_19 {
    
    public static final class Schemas0 {
        
        public static final Schema __A04_A01_B64_C51_D4_C4_C_D_C7878_A26_C_B_A6_A3_ = new Schema(null, null, new Schema.Field[] { new Schema.Field("f0", null, CompleteDataType.forString()), new Schema.Field("f1", null, CompleteDataType.forInt()), new Schema.Field("f2", null, CompleteDataType.forString()), new Schema.Field("f3", null, CompleteDataType.forString()), new Schema.Field("f4", null, CompleteDataType.forString()) });
        
    }
    
}
