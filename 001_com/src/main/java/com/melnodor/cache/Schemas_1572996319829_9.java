/*
 * Defines one eight-field schema named f0 to f7: three strings, an int at f3, three more strings
 * and a timestamp at f7. The order of the field array fixes each field's index, so reordering
 * entries changes which index each field has.
 */
package com.melnodor.cache;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

public final class Schemas_1572996319829_9 {
    
    public static final class Schemas0 {
        
        public static final Schema _561_A973_F_B0_F4_A37_A9619_A239_C_C9_A_E994_ = new Schema(null, null, new Schema.Field[] { new Schema.Field("f0", null, CompleteDataType.forString()), new Schema.Field("f1", null, CompleteDataType.forString()), new Schema.Field("f2", null, CompleteDataType.forString()), new Schema.Field("f3", null, CompleteDataType.forInt()), new Schema.Field("f4", null, CompleteDataType.forString()), new Schema.Field("f5", null, CompleteDataType.forString()), new Schema.Field("f6", null, CompleteDataType.forString()), new Schema.Field("f7", null, CompleteDataType.forTimestamp()) });
        
    }
    
}
