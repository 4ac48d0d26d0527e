/*
 * Defines the three-field schema string f0, bool f1, timestamp f2 returned by
 * SharedDataClass_3FFD74288E76037A5624637D45F7A30B's getSanitizedSchema, one field per slot.
 */
package com.melnodor.cache;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

public final class Schemas_1572996319829_24 {
    
    public static final Schema _1_E_E4274_B7_D26_A2_B91_A0720_D_F2_E2_D2216_ = new Schema(null, null, new Schema.Field[] { new Schema.Field("f0", null, CompleteDataType.forString()), new Schema.Field("f1", null, CompleteDataType.forBool()), new Schema.Field("f2", null, CompleteDataType.forTimestamp()) });
    
}
