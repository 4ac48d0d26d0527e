/*
 * Defines one static five-field schema with strings f0 to f2, bool f3 and timestamp f4, built once
 * when the nested Schemas0 class is initialized.
 */
package com.melnodor.cache;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

public final class Schemas_1572996319829_29 {
    
    public static final class Schemas0 {
        
        public static final Schema _5_F7483_F954_D_B_D_C36_F14_D32_B_F_C2_B_F5_C08_ = new Schema(null, null, new Schema.Field[] { new Schema.Field("f0", null, CompleteDataType.forString()), new Schema.Field("f1", null, CompleteDataType.forString()), new Schema.Field("f2", null, CompleteDataType.forString()), new Schema.Field("f3", null, CompleteDataType.forBool()), new Schema.Field("f4", null, CompleteDataType.forTimestamp()) });
        
    }
    
}
